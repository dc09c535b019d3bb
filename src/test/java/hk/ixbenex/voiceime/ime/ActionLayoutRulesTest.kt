package hk.ixbenex.voiceime.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The action layout's stored form, its fallbacks, and the idle-bar chips it resolves to. */
class ActionLayoutRulesTest {
    private val insert = UserInsert("ins.a1", "簽名", "Best\\\nregards\r")
    private val layout = ActionLayout(
        ACTION_LAYOUT_VERSION,
        IdleBarLayout(listOf(ChipBinding("paste"), ChipBinding("ins.a1")), listOf(ChipBinding("mic"))),
        defaultKeyBinds() + mapOf(KeySlot.EnterHold to "ins.a1", KeySlot.SpaceHold to "lookup"),
        listOf(insert),
    )

    @Test fun aLayoutSurvivesFormatAndParseAndOnlyChangedBindsAreWritten() {
        val text = formatActionLayout(layout)
        assertEquals(ParseResult(layout, null), parseActionLayoutResult(text))
        assertEquals(
            "v1\nbar\tpaste\tsettings\temoji\tlookup\t|\tmic",
            formatActionLayout(defaultActionLayout()),
        )
        // Comments may precede the header, CRLF is accepted, unknown records are ignored.
        assertEquals(
            ParseResult(defaultActionLayout(), null),
            parseActionLayoutResult("# mine\r\nv1\r\nshape\tround"),
        )
    }

    @Test fun unusableTextFallsBackToTheDefaultWithItsReason() {
        val cases = mapOf(
            null to FallbackReason.Null,
            " \n# only a comment\n" to FallbackReason.Null,
            "v1\n" + "#".repeat(8192) to FallbackReason.Oversize,
            "v2\nbar\tmic" to FallbackReason.BadVersion,
            "v1\nbind\tno.slot\tmic\ninsert\tins.B\tx\ty" to FallbackReason.Garbage,
        )
        for ((raw, reason) in cases) {
            assertEquals(ParseResult(defaultActionLayout(), reason), parseActionLayoutResult(raw))
        }
        val parsed = parseActionLayout(
            "v1\nbar\tpaste\tpaste\tnope\tcursor_swipe\t|\tmic\t|\temoji\n" +
                "bind\tspace.swipe\tpaste\nbind\tenter.hold\tmic\nbind\tcomma.double\tenter\n" +
                "insert\tins.a1\t九個字的標籤太長了\tx\ninsert\tins.b2\tok\t\ninsert\tins.c3\tok\tfine\ninsert\tins.c3\tdup\tz",
        )
        // Repeats, unknown ids and non-chip actions leave the bar; anything after a second divider
        // joins the right side.
        assertEquals(IdleBarLayout(listOf(ChipBinding("paste")), listOf(ChipBinding("mic"), ChipBinding("emoji"))), parsed.idleBar)
        // A bind whose action cannot fill that slot kind keeps the default.
        assertEquals("cursor_swipe", resolveKeySlot(parsed, KeySlot.SpaceSwipe))
        assertEquals("none", resolveKeySlot(parsed, KeySlot.EnterHold))
        assertEquals("enter", resolveKeySlot(parsed, KeySlot.CommaDoubleTap))
        assertEquals(listOf(UserInsert("ins.c3", "ok", "fine")), parsed.inserts)
        // More than eight chips are cut from the right end.
        val many = parseActionLayout("v1\nbar\tpaste\tsettings\temoji\tlookup\tclip_history\tspace\t|\tselect_all\tenter\tswitch_ime\tmic")
        assertEquals(6 to 2, many.idleBar.left.size to many.idleBar.right.size)
    }

    @Test fun chipsAreShownDisabledReservedOrHiddenByFieldVoiceAndLock() {
        fun vis(kind: FieldKind, blocked: Boolean, locked: Boolean) =
            resolveIdleBar(layout, kind, blocked, locked).let { (l, r) -> (l + r).map { it.actionId to it.vis } }
        assertEquals(
            listOf("paste" to ChipVis.Shown, "ins.a1" to ChipVis.Shown, "mic" to ChipVis.Hidden),
            vis(FieldKind.Number, blocked = true, locked = false),
        )
        assertEquals(ChipVis.Disabled, vis(FieldKind.Text, blocked = true, locked = false).toMap()["mic"])
        // A recording locks the bar: the mic stays, paste and user inserts keep their place unseen.
        assertEquals(
            listOf("paste" to ChipVis.Reserved, "ins.a1" to ChipVis.Reserved, "mic" to ChipVis.Shown),
            vis(FieldKind.Text, blocked = false, locked = true),
        )
        val (left, right) = resolveIdleBar(layout, FieldKind.Text, false, false)
        assertEquals(ResolvedChip("paste", "paste", ChipVis.Shown, IdleGesture.Tap, ACTION_CLIP_HISTORY, null), left[0])
        assertEquals(ResolvedChip("ins.a1", "簽名", ChipVis.Shown, IdleGesture.Tap, null, insert.payload), left[1])
        assertEquals(IdleGesture.Hold, right.single().gesture)
        assertNull(actionSpec(layout, "ins.zz"))
        assertEquals("簽名", lookupLabel(layout, "ins.a1"))
    }
}
