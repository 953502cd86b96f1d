/*
 * Turns ad-block style filter text (network rules, hosts-file lines and cosmetic hiding rules)
 * into lookup tables, then answers per-request block decisions and builds per-page hiding CSS.
 * Builder puts each network rule into one of three places: a hostname map for plain ||host^
 * patterns, a token map keyed by a token picked from the pattern, or a fallback list that is
 * scanned on every check. Exceptions go into matching allow structures. check looks at the allow
 * side only after some block rule matched. build must come after all add calls, and the FilterSet
 * keeps the same map instances the Builder filled.
 */
package com.rennedex.tv.player

import java.util.Locale

/**
 * Индекс фильтров: сетевые правила + косметические (CSS-скрытие).
 *
 * Поиск {@link #check} по каждому запросу быстрый за счёт индексации:
 *  - ПОЛНЫЕ hostname-блоки (||host^) — HashMap хост-суффикс → поиск за ~кол-во точек в хосте,
 *    а НЕ по всему корпусу;
 *  - остальное токен→правила HashMap + малый «prefilter-all» список.
 */
class FilterSet private constructor(
    private val hostBlock: HashMap<String, MutableList<NetRule>>,
    private val hostAllow: HashMap<String, MutableList<NetRule>>,
    private val tokenBlock: HashMap<String, MutableList<NetRule>>,
    private val tokenAllow: HashMap<String, MutableList<NetRule>>,
    private val anyBlock: List<NetRule>,
    private val anyAllow: List<NetRule>,
    private val genericCss: String,
    private val specificHide: HashMap<String, MutableList<String>>,
    private val hideExceptions: HashMap<String, MutableSet<String>>,
    private val cosmeticOff: HashSet<String>,
    val ruleCount: Int,
) {
    /**
     * Assigned by build right after construction: the generic selectors minus generic exceptions.
     * It is kept so generic CSS can be rebuilt when a page's domain exceptions remove some of
     * them.
     */
    private var genericSelectors: List<String> = emptyList()

    /** null — правил по URL нет (пропускаем); true — блокировать; false — @@-исключение (пропускаем). */
    fun check(url: String, host: String, srcHost: String?, third: Boolean, isDoc: Boolean): Boolean? {
        // Token and regex rules are built from lowercased patterns, so lowercasing the URL makes
        // them match regardless of case. The host is used as given for the map lookups.
        val u = url.lowercase()
        var blocked = false
        var h: String? = host
        // Tries the full host and then each parent by cutting up to the first dot:
        // "a.b.example.com" → "b.example.com" → "example.com" → "com". A rule stored for a domain
        // therefore covers all of its subdomains.
        while (h != null) {
            if (hostBlock[h]?.any { it.matches(u, srcHost, third, isDoc) } == true) { blocked = true; break }
            val dot = h.indexOf('.'); h = if (dot < 0) null else h.substring(dot + 1)
        }
        // When no host, token or fallback block rule matches, the result is null and no allow rule
        // is consulted.
        if (!blocked && !matchTokens(tokenBlock, anyBlock, u, srcHost, third, isDoc)) return null
        h = host
        // Walks the same host chain as above; any matching exception returns false even though a
        // block rule matched.
        while (h != null) {
            if (hostAllow[h]?.any { it.matches(u, srcHost, third, isDoc) } == true) return false
            val dot = h.indexOf('.'); h = if (dot < 0) null else h.substring(dot + 1)
        }
        // Reached only after a block match, so the result is true unless a token or fallback allow
        // rule matches.
        return !matchTokens(tokenAllow, anyAllow, u, srcHost, third, isDoc)
    }

    /**
     * Returns true on the first match. For each token found in the URL, only the rules indexed
     * under that exact token are tested, and the fallback list is tested for every URL after that.
     */
    private fun matchTokens(
        index: HashMap<String, MutableList<NetRule>>, any: List<NetRule>,
        url: String, srcHost: String?, third: Boolean, isDoc: Boolean,
    ): Boolean {
        for (m in TOKEN.findAll(url)) {
            val list = index[m.value] ?: continue
            if (list.isEmpty()) continue
            if (list.any { it.matches(url, srcHost, third, isDoc) }) return true
        }
        return any.any { it.matches(url, srcHost, third, isDoc) }
    }

    /** CSS-скрытие для хоста страницы: whole-site + правила домена (с вычетом #@# исключений). */
    fun cosmeticCss(host: String): String {
        // Lowercased because cosmetic keys and hosts are stored lowercase by the Builder.
        val h0 = host.lowercase().removePrefix("")
        // хост или его родительский домен с отключённой косметикой (@@…$document/$elemhide)
        run {
            var h: String? = h0
            while (h != null) { if (cosmeticOff.contains(h)) return ""; val dot = h.indexOf('.'); h = if (dot < 0) null else h.substring(dot + 1) }
        }
        val domainSel = ArrayList<String>()
        val except = HashSet<String>()
        // Collects selectors and exceptions from every level of the host chain, so an exception on
        // "example.com" also removes a selector stored for "sub.example.com".
        var h: String? = h0
        while (h != null) {
            specificHide[h]?.let { domainSel.addAll(it) }
            hideExceptions[h]?.let { except.addAll(it) }
            val dot = h.indexOf('.'); h = if (dot < 0) null else h.substring(dot + 1)
        }
        val sb = StringBuilder()
        // With no exceptions, the CSS built once in build is reused. Otherwise it is rebuilt:
        // generic {".ad", ".banner"} with exception ".ad" gives css([".banner"]).
        sb.append(if (except.isEmpty()) genericCss else Builder.css(genericSelectors.filter { it !in except }))
        // Domain selectors are filtered by the same exceptions; duplicates from different host
        // levels are kept.
        val domainFiltered = domainSel.filter { it !in except }
        if (domainFiltered.isNotEmpty()) sb.append(Builder.css(domainFiltered))
        return sb.toString()
    }

    class Builder {
        private val hostBlock = HashMap<String, MutableList<NetRule>>()
        private val hostAllow = HashMap<String, MutableList<NetRule>>()
        private val tokenBlock = HashMap<String, MutableList<NetRule>>()
        private val tokenAllow = HashMap<String, MutableList<NetRule>>()
        private val anyBlock = ArrayList<NetRule>()
        private val anyAllow = ArrayList<NetRule>()
        private val generic = LinkedHashSet<String>()
        private val genericExcept = HashSet<String>()
        private val specificHide = HashMap<String, MutableList<String>>()
        private val hideExceptions = HashMap<String, MutableSet<String>>()
        private val cosmeticOff = HashSet<String>()
        private var count = 0
        /**
         * Trimmed lines are deduplicated across all addText/addLine calls; addHostsOnly and
         * blockHost bypass this set.
         */
        private val seen = HashSet<String>()   // дедуп одинаковых строк между списками

        fun addText(text: String) { for (line in text.lineSequence()) addLine(line) }

        /** Список хостов по одному на строку (комментарии после #) → ||host^. */
        fun addHostsOnly(text: String) {
            for (raw in text.lineSequence()) {
                // Drops any "#" comment and lowercases. Lines with a space are skipped, and the
                // remaining text becomes a host key with no dot check.
                val s = raw.substringBefore('#').trim().lowercase()
                if (s.isEmpty() || s.contains(' ')) continue
                addNet(NetRule(null, null, null, null, TYPE_ANY), s, false)
            }
        }

        /** Один домен, который нужно блокировать. */
        fun blockHost(domain: String) = addNet(NetRule(null, null, null, null, TYPE_ANY), domain, false)

        fun addLine(raw: String) {
            var s = raw.trim()
            // "!" lines are comments and "[" lines are list headers.
            if (s.isEmpty() || s.startsWith("!") || s.startsWith("[")) return
            if (!seen.add(s)) return                 // уже добавляли эту строку
            // A line starting with a digit or "::" is read as a hosts entry. "localhost" and names
            // without a dot are dropped.
            if (s[0].isDigit() || s.startsWith("::")) {          // hosts-правило «0.0.0.0 host» / «127.0.0.1 host» → ||host^
                HOSTS_LINE.find(s.lowercase())?.groupValues?.get(1)?.let { h ->
                    if (h != "localhost" && h.contains('.')) addNet(NetRule(null, null, null, null, TYPE_ANY), h, false)
                }
                // A digit-led line continues only if it holds "##", so a cosmetic rule whose
                // domain starts with a digit still reaches the cosmetic branch.
                if (!s.contains("##")) return   // обычная строка собственно hosts-файла
            }
            // A single leading "#" is a comment, but "##" and "#@#" are cosmetic markers.
            if (s.startsWith("#") && !s.startsWith("##") && !s.startsWith("#@#")) return
            // Whichever marker comes first decides. "example.com#@#.ad" gives hcx=11 and no "##",
            // so it becomes an exception for ".ad" on example.com.
            val hce = s.indexOf("##").takeIf { it >= 0 }
            val hcx = s.indexOf("#@#").takeIf { it >= 0 }
            when {
                // #@# — исключение скрытия
                hcx != null && (hce == null || hcx < hce) ->
                    addCosmetic(s.substring(0, hcx), s.substring(hcx + 3), true)
                hce != null -> addCosmetic(s.substring(0, hce), s.substring(hce + 2), false)
                // Other extended-syntax markers are dropped without being counted.
                s.contains("#?#") || s.contains("#$#") || s.contains("#%#") || s.contains("#@") -> return
                else -> addNetworkRule(s)
            }
        }

        private fun addCosmetic(domainsPart: String, selectorRaw: String, exception: Boolean) {
            val sel = selectorRaw.trim()
            if (sel.isEmpty() || sel.startsWith("") || sel.startsWith("^")) return
            // Selectors using any listed extended pseudo-class are dropped.
            for (u in COSMETIC_UNSUPPORTED) if (sel.contains(u)) return     // расширенный CSS → пропуск
            // Braces would break the selector lists that css joins.
            if (sel.contains('{') || sel.contains('}')) return
            val domains = domainsPart.split(',').map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }.filter { !it.startsWith("~") }
            // Without domains, the selector goes to generic, a LinkedHashSet that keeps
            // first-insertion order and ignores duplicates.
            if (domains.isEmpty()) {
                if (exception) genericExcept.add(sel) else generic.add(sel)
            } else {
                for (d in domains) {
                    if (exception) hideExceptions.getOrPut(d) { HashSet() }.add(sel)
                    else specificHide.getOrPut(d) { ArrayList() }.add(sel)
                }
            }
            // Counted once per line, even when it lists several domains.
            count++
        }

        private fun addNetworkRule(line: String) {
            var rule = line
            // "@@" marks an exception and is stripped before the pattern is parsed.
            val isException = rule.startsWith("@@"); if (isException) rule = rule.substring(2)
            val d = rule.lastIndexOf('$')
            var options = ""
            // The last '$' splits off options only when the suffix matches OPTIONS; otherwise '$'
            // stays in the pattern and toRegex escapes it.
            if (d >= 0 && OPTIONS.matches(rule.substring(d + 1).lowercase())) {
                options = rule.substring(d + 1); rule = rule.substring(0, d)
            }
            var docOnly = false
            var cType = TYPE_ANY
            var includeDomains: List<String>? = null
            var thirdParty: Boolean? = null
            var excludeDomains: List<String>? = null
            if (options.isNotEmpty()) for (opt in options.lowercase().split(',')) {
                val o = opt.trim(); if (o.isEmpty() || o in IGNORED_OPTIONS) continue
                when {
                    o == "third-party" || o == "" -> thirdParty = true
                    o == "~third-party" || o == "" || o == "first-party" || o == "" -> thirdParty = false
                    // Entries with "~" become excluded domains (tilde stripped) and the rest
                    // included. A later domain option replaces an earlier one.
                    o.startsWith("domain=") || o.startsWith("from=") -> {
                        val parts = o.substringAfter('=').split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                        val inc = parts.filter { !it.startsWith("~") }
                        includeDomains = if (inc.isNotEmpty()) inc else null
                        val exc = parts.filter { it.startsWith("~") }.map { it.substring(1) }
                        excludeDomains = if (exc.isNotEmpty()) exc else null
                    }
                    // Type options OR bits into cType, so "subdocument,script" gives TYPE_DOC or
                    // TYPE_OTHER = 3. With no type option, cType stays TYPE_ANY.
                    o == "subdocument" || o == "frame" -> cType = cType or TYPE_DOC
                    o in OTHER_TYPES -> cType = cType or TYPE_OTHER
                    // Negated type options are ignored, so "$~script" leaves the rule's type
                    // unrestricted.
                    o == "~subdocument" || (o.startsWith("~") && o.substring(1) in OTHER_TYPES) -> { /* ignore */ }
                    // Document and elemhide options count only on exceptions. On block rules they
                    // fall to else, and any unrecognized option drops the whole rule without
                    // counting it.
                    isException && (o == "document" || o == "doc" || o == "elemhide" || o == "ehide" || o == "generichide" || o == "ghide") ->
                        docOnly = true                          // @@-исключение скрытия страницы/CSS
                    else -> return
                }
            }
            // Only a ||host^ pattern adds a cosmetic-off host, but the rule is counted either way.
            // It creates no network allow rule.
            if (docOnly) {                                      // @@||host^$document … → снять CSS хоста
                hostOf(rule)?.let { cosmeticOff.add(it) }
                count++; return
            }
            // /regex/ rules are not supported, and patterns that would match everything are
            // skipped.
            if (rule.length > 1 && rule.startsWith("/") && rule.endsWith("/")) return   // regex-правило
            if (rule.isEmpty() || rule == "*" || rule == "|" || rule == "||") return

            // Plain host rules go into the host map with a null regex, so check finds them by
            // walking the host chain.
            hostOf(rule)?.let { host ->                       // полный hostname-блок → host-map (быстро)
                addNet(NetRule(null, thirdParty, includeDomains, excludeDomains, cType), host, isException)
                return
            }

            // A pattern whose regex fails to compile is dropped silently.
            val re = try { Regex(toRegex(rule.lowercase())) } catch (_: Throwable) { null } ?: return
            val nr = NetRule(re, thirdParty, includeDomains, excludeDomains, cType)
            val tok = pickToken(rule.lowercase())
            val tokenMap = if (isException) tokenAllow else tokenBlock
            if (tok != null) {
                tokenMap.getOrPut(tok) { ArrayList(2) }.add(nr)
            } else if (includeDomains == null && rule.length < 6) {
                return   // слишком короткое правило без токена и без domain=
            } else {
                (if (isException) anyAllow else anyBlock).add(nr)
            }
            count++
        }

        /** ||host^ … (без пути) → host; иначе null. */
        private fun hostOf(rule: String): String? {
            if (!rule.startsWith("||")) return null
            val rest = rule.substring(2)
            // Removes "^", then "/", then "^|" from the end: "||ads.example.com^" gives
            // "ads.example.com". The result must contain a dot.
            val host = rest.removeSuffix("^").removeSuffix("/").removeSuffix("^|")
            return if (host.isNotEmpty() && host.lowercase().matches(Regex("")) && host.contains('.'))
                host.lowercase().trim(*charArrayOf()) else null
        }

        /**
         * Counts one per host entry, so the same host added twice is stored and counted twice.
         */
        private fun addNet(r: NetRule, host: String, exception: Boolean) {
            (if (exception) hostAllow else hostBlock).getOrPut(host) { ArrayList(1) }.add(r)
            count++
        }

        private fun toRegex(p: String): String {
            val sb = StringBuilder()
            var pat = p
            // "||" is checked before "|" so a domain anchor is not read as a start anchor.
            if (pat.startsWith("||")) { sb.append(""); pat = pat.substring(2) }
            else if (pat.startsWith("|")) { sb.append("^"); pat = pat.substring(1) }
            val anchorRight: Boolean
            if (pat.endsWith("|")) { anchorRight = true; pat = pat.dropLast(1) } else anchorRight = false
            for (c in pat) when (c) {
                '$', '.', '?', '(', ')', '+', '[', '\\', ']', '{', '|', '}' -> { sb.append('\\'); sb.append(c) }
                '*' -> sb.append(".*")
                '^' -> sb.append("")
                else -> sb.append(c)
            }
            if (anchorRight) sb.append("$")
            return sb.toString()
        }

        /** Самый длинный «безопасный» подстрочный токен. */
        private fun pickToken(p: String): String? {
            val startBoundary = p.startsWith("|")
            val s = p.trimStart(*charArrayOf())
            val endBoundary = s.endsWith("|")
            var best: String? = null
            for (m in TOKEN.findAll(s)) {
                val prev = if (m.range.first == 0) { if (startBoundary) '/' else '*' } else s[m.range.first - 1]
                val next = if (m.range.last + 1 >= s.length) { if (endBoundary) '/' else '*' } else s[m.range.last + 1]
                if (prev == '*' || next == '*') continue        // не окружён разделителями — небезопасно
                val tok = m.value
                if (tok in COMMON_TOKENS) continue
                if (best == null || tok.length > best.length) best = tok
            }
            return best
        }

        /**
         * Effective generic selectors are computed once here; the CSS string and genericSelectors
         * both come from this list.
         */
        fun build(): FilterSet {
            val eff = generic.filter { it !in genericExcept }
            return FilterSet(hostBlock, hostAllow, tokenBlock, tokenAllow, anyBlock, anyAllow,
                css(eff), specificHide, hideExceptions, cosmeticOff, count)
                .also { it.genericSelectors = eff }
        }

        companion object {
            /**
             * Selectors are joined with commas in chunks of at most 40 per list.
             */
            fun css(selectors: Collection<String>): String =
                if (selectors.isEmpty()) ""
                else selectors.chunked(40).joinToString("") { it.joinToString(",") + "" }
        }
    }

    companion object {
        /**
         * TYPE_DOC and TYPE_OTHER are separate bits, combined with or in addNetworkRule.
         */
        const val TYPE_ANY = 0
        const val TYPE_DOC = 1
        const val TYPE_OTHER = 2
        private val TOKEN = Regex("")
        private val COMMON_TOKENS = setOf("http", "https", "www", "", "net", "org", "html", "", "")
        private val OTHER_TYPES = setOf("script", "image", "stylesheet", "object", "xmlhttprequest", "", "media", "font", "ping", "other", "websocket", "webrtc", "object-subrequest", "css", "frame-ancestors")
        /**
         * These options are skipped without changing the rule or causing it to be dropped.
         */
        private val IGNORED_OPTIONS = setOf("important", "match-case", "collapse", "~collapse", "all", "third-party-only")
        private val COSMETIC_UNSUPPORTED = listOf("", ":has-text(", ":xpath(", ":style(", ":matches-css", ":upward(", ":remove(", ":contains(", ":min-text-length(", ":watch-attr(", ":matches-path(", ":matches-attr(", ":others(")
        private val OPTIONS = Regex("")
        private val HOSTS_LINE = Regex("")

        /**
         * Built with no rules, so check returns null for every URL.
         */
        val EMPTY: FilterSet = Builder().build()
    }
}
