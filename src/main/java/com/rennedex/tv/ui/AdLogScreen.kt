/*
 * Lists ad hosts from AdBlock's log and lets the user manage two host lists: exceptions, which are
 * always let through, and their own block rules. Every list is read from AdBlock only when the
 * `tick` counter changes. Each button first changes AdBlock, then increments `tick`, so the screen
 * reads its lists again. A host can also be typed by hand; `cleanDomain` reduces it to a bare host
 * before it is added. Focusable buttons register string keys in a shared FocusMemory, and those
 * keys follow the same prefixes as the list item keys.
 */
package com.rennedex.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.rennedex.tv.player.AdBlock

/**
 * Лог рекламных хостов — «что спрятано». Каждый хост можно заблокировать
 * (свои правила) или, если правило ударило по нужному хосту, — принудительно
 * разрешить (исключения).
 */
@Composable
fun AdLogScreen() {
    val context = LocalContext.current
    // Starts with "btn:refresh", the same key given to the refresh button below.
    val memory = remember { FocusMemory().apply { last = "btn:refresh" } }
    FocusRestoreOnEnter(memory)

    // Any change made through AdBlock must be followed by tick++, or the three lists below keep
    // showing their old snapshot.
    var tick by remember { mutableIntStateOf(0) } // триггер обновления списков
    // Each remember(tick) block runs again only when tick changes, so AdBlock is queried once per
    // refresh and not on every recomposition.
    val log = remember(tick) { AdBlock.snapshotLog() }
    val exceptions = remember(tick) { AdBlock.getExceptions() }
    val own = remember(tick) { AdBlock.getOwnBlocked() }
    // Holds the raw text typed by the user; it is cleared only after a valid host has been added.
    var manual by remember { mutableStateOf("") }

    // A plain local helper that shows a short toast; it is used only inside the button callbacks.
    fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Section("Рекламные хосты") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                TvButton("Обновить", { tick++ },
                    Modifier.rememberFocus(focusMemory = memory, key = "btn:refresh"), Icons.Default.Refresh)
                TvButton("Очистить журнал", { AdBlock.clearLog(); tick++ },
                    Modifier.rememberFocus(focusMemory = memory, key = "btn:clear"))
            }
        }

        // ── Ручное добавление: заблокировать свой или разрешить исключение ──
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TvTextField(value = manual, onValueChange = { manual = it }, mem = memory,
                    focusKey = "field:manual",
                    modifier = Modifier.width(420.dp))
                TvButton("В исключения", {
                    // If cleanDomain returns null, nothing happens: there is no toast, no refresh,
                    // and the typed text stays for editing.
                    cleanDomain(manual)?.let {
                        AdBlock.addException(it); manual = ""; tick++
                        toast(context, "Добавлено в исключения")
                    }
                }, Modifier.rememberFocus(focusMemory = memory, key = "btn:manual-allow"))
                TvButton("Заблокировать", {
                    cleanDomain(manual)?.let {
                        AdBlock.blockDomain(it); manual = ""; tick++
                        toast(context, "Добавлено в свои правила")
                    }
                }, Modifier.rememberFocus(focusMemory = memory, key = "btn:manual-block"))
            }
        }

        // ── Исключения ────────────────────────────────────────────────
        if (exceptions.isNotEmpty()) {
            item { Section("Исключения — пропускаются всегда") }
            // The "ex:", "own:" and "log:" prefixes keep item keys distinct when one host appears
            // in several lists, since LazyColumn rejects duplicate keys.
            items(exceptions, key = { "ex:$it" }) { host ->
                DomainRow(host, "") {
                    TvButton("Убрать", { AdBlock.removeException(host); tick++ },
                        Modifier.rememberFocus(focusMemory = memory, key = "ex:$host"))
                }
            }
        }

        // ── Свои правила ──────────────────────────────────────────────
        if (own.isNotEmpty()) {
            item { Section("Свои правила блокировки") }
            items(own, key = { "own:$it" }) { host ->
                DomainRow(host, "") {
                    TvButton("Убрать", { AdBlock.removeOwn(host); tick++ },
                        Modifier.rememberFocus(focusMemory = memory, key = "own:$host"))
                }
            }
        }

        // ── Журнал ────────────────────────────────────────────────────
        item { Section("Журнал загрузок") }
        // The journal header is always shown; this placeholder line is added only when the
        // snapshot has no entries.
        if (log.isEmpty()) {
            item { Text("Пусто. Откройте фильм — рекламные хосты появятся здесь.", color = textDim) }
        }
        // The key depends only on host, so the log snapshot must not hold the same host twice.
        items(log, key = { "log:${it.host}" }) { entry ->
            val isException = AdBlock.isException(entry.host)
            DomainRow(
                domain = (if (entry.blocked) "🚫 " else "") + entry.host,
                detail = "запросов: ${entry.count}"
            ) {
                // blocked is checked first, so a host that was blocked and is also already an
                // exception still shows "Разрешить", not the note.
                when {
                    // Сработало правило → разрешить навсегда (исключение)
                    entry.blocked -> TvButton("Разрешить", {
                        AdBlock.addException(entry.host); tick++
                        toast(context, "Добавлено в исключения. Откройте фильм заново")
                    }, Modifier.rememberFocus(focusMemory = memory, key = "log:${entry.host}"))
                    // Уже исключение — просто пометка
                    isException -> Text("в исключениях", color = textDim)
                    // Не сработало → добавить в свои правила, чтобы блокировалось
                    else -> TvButton("Заблокировать", {
                        AdBlock.blockDomain(entry.host); tick++
                        toast(context, "Добавлено в свои правила")
                    }, Modifier.rememberFocus(focusMemory = memory, key = "log:${entry.host}"))
                }
            }
        }
    }
}

/**
 * A list section header with extra space above it to separate groups.
 */
@Composable private fun Section(title: String) {
    Text(title, color = textMain, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 14.dp))
}

@Composable
private fun DomainRow(domain: String, detail: String, action: @Composable () -> Unit) {
    // The weight on the domain text lets it take the space left over, and it is cut with an
    // ellipsis so the action stays visible.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(domain, color = textMain, modifier = Modifier.weight(1f),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The exception rows and own-rule rows pass "", so for them the count and its spacer are
        // left out.
        if (detail.isNotEmpty()) {
            Text(detail, color = textDim)
            Spacer(Modifier.width(18.dp))
        }
        action()
    }
}

/** Приводит ввод к голому хосту; null, если это не похоже на домен. */
private fun cleanDomain(raw: String): String? {
    var d = raw.trim().lowercase()
        .removePrefix("https://").removePrefix("http://").removePrefix("www.")
    // Continuing the example, cutting at '/' and then at ':' leaves "ads.example.com".
    d = d.substringBefore('/').substringBefore(':')
    // The result must contain a dot and use only a-z, digits, '.' and '-'. So "localhost", blank
    // input and hosts with other characters all give null.
    return d.takeIf { it.contains('.') && it.matches(Regex("^[a-z0-9.-]+$")) }
}
