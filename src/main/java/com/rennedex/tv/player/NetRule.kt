package com.rennedex.tv.player

/**
 * Скомпилированное правило блокировки.
 */
class NetRule(
    private val regex: Regex?,          // null => проверка адреса не нужна
    private val thirdParty: Boolean?,   // true => запрос стороннего домена
    private val includeDomains: List<String>?, // origin должен быть из этого списка
    private val excludeDomains: List<String>?, // origin не должен быть из этого списка
    private val types: Int              // битовая маска: 1 — документ, 2 — прочее; 0 => не важно
) {
    /**
     * An include list rejects requests with no origin host, but an unknown host passes the exclude
     * check.
     */
    fun matches(url: String, srcHost: String?, third: Boolean, isDoc: Boolean): Boolean {
        if (thirdParty != null && thirdParty != third) return false
        if (types != FilterSet.TYPE_ANY) {
            val bit = if (isDoc) FilterSet.TYPE_DOC else FilterSet.TYPE_OTHER
            if ((types and bit) == 0) return false
        }
        includeDomains?.let { inc ->
            if (srcHost == null || inc.none { hostMatches(srcHost, it) }) return false
        }
        excludeDomains?.let { exc ->
            if (srcHost != null && exc.any { hostMatches(srcHost, it) }) return false
        }
        // The cheaper filters run first. A rule with no pattern matches any URL.
        return regex == null || regex.containsMatchIn(url)
    }
}

/** Хост совпадает с доменом или является его поддоменом. */
private fun hostMatches(host: String, domain: String): Boolean = host == domain || host.endsWith(".$domain")
