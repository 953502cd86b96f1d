package com.rennedex.tv.player

import com.rennedex.tv.data.Api
import org.json.JSONArray
import org.json.JSONObject

/**
 * A failed post leaves reported untouched, so those hits are sent again later.
 */
internal suspend fun reportTask(arr: JSONArray, pending: List<Pair<AdBlock.LogEntry, Int>>) {
    val body = JSONObject().put("hosts", arr).toString()
    val r = Api.postJson("/api/tv/filters/report", body)
    // Entries only count as reported once the server accepted them
    if (r.isSuccess) {
        for ((e, total) in pending) e.reported = total
    }
}
