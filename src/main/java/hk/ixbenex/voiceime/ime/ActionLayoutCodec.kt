/*
 * Converts an action layout to and from a line-based, tab-separated text format that starts with a
 * "v1" header and holds bar, bind and insert records. Parsing normalizes line endings and drops
 * blank and "#" lines. It then collects the records and filters bar chips and binds through action
 * specs. It falls back to the default layout, with a reason, when the input is empty, oversized,
 * has the wrong version or is wholly invalid. Formatting writes the bar with a "|" divider, every
 * insert with an escaped payload, and only binds that differ from the defaults.
 */
package hk.ixbenex.voiceime.ime

fun parseActionLayout(raw: String?): ActionLayout = parseActionLayoutResult(raw).layout

fun parseActionLayoutResult(raw: String?): ParseResult {
    if (raw.isNullOrBlank()) return ParseResult(defaultActionLayout(), FallbackReason.Null)
    // Length is counted in UTF-16 chars before splitting, and oversized input is refused whole
    // rather than truncated.
    if (raw.length > ACTION_LAYOUT_MAX_CHARS) return ParseResult(defaultActionLayout(), FallbackReason.Oversize)
    // Insert records keep trailing whitespace, since it may belong to the payload.
    val lines = raw.replace("\r\n", "\n").replace('\r', '\n')
        .split('\n')
        .map { line -> if (line.trimStart().startsWith("insert\t")) line.trimStart() else line.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
    if (lines.isEmpty()) return ParseResult(defaultActionLayout(), FallbackReason.Null)
    // The header must be the first line left after filtering, so comment lines may come before it.
    if (lines.first() != "v1") return ParseResult(defaultActionLayout(), FallbackReason.BadVersion)

    var left = defaultActionLayout().idleBar.left.map { it.actionId }
    var right = defaultActionLayout().idleBar.right.map { it.actionId }
    var barFound = false
    val binds = linkedMapOf<KeySlot, String>()
    val inserts = mutableListOf<UserInsert>()
    val ids = hashSetOf<String>()
    // Together these decide the Garbage fallback, which happens only when some record was rejected
    // and none was accepted.
    var accepted = false
    var rejected = false

    for (record in lines.drop(1)) {
        val fields = record.split('\t')
        when (fields.getOrNull(0)) {
            "bar" -> {
                val chips = fields.drop(1).filter { it.isNotEmpty() }
                // Example: "bar\ta\t|\tb\t|\tc" gives left [a] and right [b, c], because any later
                // dividers are dropped; with no divider, all chips go left.
                val divider = chips.indexOf("|")
                if (divider < 0) {
                    left = chips
                    right = emptyList()
                } else {
                    left = chips.take(divider)
                    right = chips.drop(divider + 1).filter { it != "|" }
                }
                accepted = true
                barFound = true
            }
            "bind" -> {
                val slot = fields.getOrNull(1)?.let { KeySlot.fromWire(it) }
                val actionId = fields.getOrNull(2)
                if (fields.size >= 3 && slot != null && !actionId.isNullOrEmpty()) {
                    // A later bind for the same slot overwrites an earlier one.
                    binds[slot] = actionId
                    accepted = true
                } else rejected = true
            }
            "insert" -> {
                val id = fields.getOrNull(1)
                val label = fields.getOrNull(2)
                // Fields after the label are joined again with tabs, so a payload that holds
                // literal tabs survives the split.
                val payload = unescapePayload(fields.drop(3).joinToString("\t"))
                if (
                    fields.size < 4 || id == null || label == null || payload.isEmpty() ||
                    !isUserInsertId(id) || label.isEmpty() || '\t' in label ||
                    codePointCount(label) !in 1..USER_INSERT_LABEL_MAX || codePointCount(payload) > USER_INSERT_PAYLOAD_MAX
                ) {
                    rejected = true
                } else if (ids.add(id) && inserts.size < USER_INSERT_MAX) {
                    // Duplicate ids and inserts beyond the limit are skipped silently.
                    inserts += UserInsert(id, label, payload)
                    accepted = true
                }
            }
            // Unknown record types are ignored.
            else -> Unit
        }
    }

    // Example: input with only unknown record types sets neither flag, so it passes through and
    // yields the default bar and binds.
    if (!accepted && rejected) return ParseResult(defaultActionLayout(), FallbackReason.Garbage)
    val rawLayout = ActionLayout(
        ACTION_LAYOUT_VERSION,
        IdleBarLayout(left.map { ChipBinding(it) }, right.map { ChipBinding(it) }),
        binds,
        inserts,
    )
    val parsedBar = if (barFound) capIdleBar(sanitizeBar(rawLayout, left), sanitizeBar(rawLayout, right))
    else defaultActionLayout().idleBar
    val parsedBinds = linkedMapOf<KeySlot, String>()
    // Every slot gets a value, with missing or rejected binds taking the default, so the map is
    // complete and in enum order.
    for (slot in KeySlot.entries) {
        parsedBinds[slot] = binds[slot]?.let { sanitizeBind(rawLayout, slot, it) }
            ?: defaultKeyBinds().getValue(slot)
    }
    // Inserts are returned as collected and are not checked against action specs.
    return ParseResult(ActionLayout(ACTION_LAYOUT_VERSION, parsedBar, parsedBinds, inserts), null)
}

fun formatActionLayout(layout: ActionLayout): String {
    val lines = buildList {
        add("v1")
        add((listOf("bar") + layout.idleBar.left.map { it.actionId } +
            "|" + layout.idleBar.right.map { it.actionId }).joinToString("\t"))
        layout.inserts.forEach { insert ->
            add(
                listOf("insert", insert.id, insert.label, escapePayload(insert.payload))
                    .joinToString("\t"),
            )
        }
        val defaults = defaultKeyBinds()
        // Only binds that differ from the defaults are written.
        KeySlot.entries.forEach { slot ->
            val actionId = layout.keyBinds[slot]
            // Slots with no entry are skipped as well, and they revert to the default when parsed.
            if (actionId != null && actionId != defaults[slot]) add(
                listOf("bind", slot.wire, actionId).joinToString("\t"),
            )
        }
    }
    return lines.joinToString("\n")
}

private fun sanitizeBar(layout: ActionLayout, ids: List<String>): List<ChipBinding> {
    val seen = hashSetOf<String>()
    return buildList {
        for (id in ids) {
            // Empty ids and repeats are dropped, and each chip keeps its first position.
            if (id.isEmpty() || !seen.add(id)) continue
            val spec = actionSpec(layout, id) ?: continue
            if (SlotKind.Chip !in spec.slotKinds) continue
            add(ChipBinding(id))
        }
    }
}

/**
 * Caps the total at 8 by trimming from the right end. Example: left 6 and right 5 keep left 6 and
 * right 2; left 10 and right 1 keep left 8 and right empty.
 */
private fun capIdleBar(left: List<ChipBinding>, right: List<ChipBinding>): IdleBarLayout {
    val combined = left + right
    if (combined.size <= IDLE_BAR_MAX_CHIPS) return IdleBarLayout(left, right)
    val kept = combined.take(IDLE_BAR_MAX_CHIPS)
    val keptLeft = left.size.coerceAtMost(kept.size)
    return IdleBarLayout(kept.take(keptLeft), kept.drop(keptLeft))
}

private fun sanitizeBind(layout: ActionLayout, slot: KeySlot, actionId: String): String? {
    val spec = actionSpec(layout, actionId) ?: return null
    // A null result makes the caller use that slot's default bind.
    if (slot.kind !in spec.slotKinds) return null
    return actionId
}

fun unescapePayload(wire: String): String {
    val out = StringBuilder(wire.length)
    var i = 0
    while (i < wire.length) {
        val ch = wire[i]
        // A trailing lone backslash, or a backslash before any other character, is copied
        // literally.
        if (ch == '\\' && i + 1 < wire.length) {
            when (wire[i + 1]) {
                '\\' -> {
                    out.append('\\')
                    i += 2
                    continue
                }
                'n' -> {
                    out.append('\n')
                    i += 2
                    continue
                }
                'r' -> {
                    out.append('\r')
                    i += 2
                    continue
                }
            }
        }
        out.append(ch)
        i++
    }
    return out.toString()
}

fun escapePayload(payload: String): String =
    payload.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")

/**
 * A surrogate pair counts as one.
 */
fun codePointCount(text: String): Int = text.codePointCount(0, text.length)
