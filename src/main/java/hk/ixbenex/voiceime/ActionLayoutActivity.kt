/*
 * Lets the user edit the keyboard's action layout: the chips on the idle bar and their order,
 * user-defined text inserts, and the action bound to each key gesture slot. Each edit calls a
 * function from the ime package that returns the next ActionLayout, and commit saves it to
 * ImePrefs and redraws the screen through render. All screen state is the current layout plus the
 * selected chip id, and render rebuilds every view from those two. Listeners change that state and
 * commit or re-render; they never patch views directly. The selection decides which side new chips
 * and inserts go to, and whether the nudge and remove panel is shown.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import hk.ixbenex.voiceime.ime.DIGIT_HOLD_SLOTS
import hk.ixbenex.voiceime.ime.IDLE_BAR_MAX_CHIPS
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.IdleSide
import hk.ixbenex.voiceime.ime.InsertEditError
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.addBarChip
import hk.ixbenex.voiceime.ime.addUserInsert
import hk.ixbenex.voiceime.ime.availableBarChips
import hk.ixbenex.voiceime.ime.barChipCount
import hk.ixbenex.voiceime.ime.barChipSide
import hk.ixbenex.voiceime.ime.canNudgeBarChip
import hk.ixbenex.voiceime.ime.deleteUserInsert
import hk.ixbenex.voiceime.ime.lookupLabel
import hk.ixbenex.voiceime.ime.nudgeBarChip
import hk.ixbenex.voiceime.ime.removeBarChip
import hk.ixbenex.voiceime.ime.removeWouldUnbindSettings
import hk.ixbenex.voiceime.ime.resolveKeySlot
import hk.ixbenex.voiceime.ime.setKeyBind
import hk.ixbenex.voiceime.ime.slotBindChoices
import hk.ixbenex.voiceime.ime.validateInsertLabel
import hk.ixbenex.voiceime.ime.validateInsertPayload
import hk.ixbenex.voiceime.pref.ImePrefs

/**
 * IME action layout customization. The preview row mirrors the idle bar; the selected
 * chip gets nudge / remove actions below the preview.
 */
class ActionLayoutActivity : Activity() {

    private lateinit var prefs: ImePrefs
    /**
     * Readable from outside but assigned only inside this class: in onCreate, in commit and in the
     * restore dialog.
     */
    lateinit var layout: ActionLayout
        private set

    private lateinit var previewRow: LinearLayout
    private lateinit var selectedPanel: View
    private lateinit var selectedLabel: TextView
    private lateinit var nudgeLeft: Button
    private lateinit var nudgeRight: Button
    private lateinit var removeChip: Button
    private lateinit var insertList: LinearLayout
    private lateinit var digitHoldList: LinearLayout
    private lateinit var insertLabel: EditText
    private lateinit var insertPayload: EditText
    private lateinit var insertError: TextView

    /**
     * Id of the chip tapped in the preview, or null. render clears it once that chip is no longer
     * on the bar.
     */
    private var selectedId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_action_layout)
        prefs = ImePrefs(this)
        layout = prefs.actionLayout()

        previewRow = findViewById(R.id.preview_row)
        selectedPanel = findViewById(R.id.selected_panel)
        selectedLabel = findViewById(R.id.selected_label)
        nudgeLeft = findViewById(R.id.chip_left)
        nudgeRight = findViewById(R.id.chip_right)
        removeChip = findViewById(R.id.chip_remove)
        insertList = findViewById(R.id.insert_list)
        digitHoldList = findViewById(R.id.digit_hold_list)
        insertLabel = findViewById(R.id.insert_label)
        insertPayload = findViewById(R.id.insert_payload)
        insertError = findViewById(R.id.insert_error)

        // Direction -1 moves the selected chip left and 1 moves it right. With no selection the
        // tap does nothing.
        nudgeLeft.setOnClickListener { selectedId?.let { commit(nudgeBarChip(layout, it, -1)) } }
        nudgeRight.setOnClickListener { selectedId?.let { commit(nudgeBarChip(layout, it, 1)) } }
        removeChip.setOnClickListener { selectedId?.let { onRemoveChip(it) } }
        // The side is read when the button is tapped, so it follows whatever is selected at that
        // moment.
        findViewById<Button>(R.id.add_chip).setOnClickListener { pickAndAdd(addSide()) }
        findViewById<Button>(R.id.insert_add).setOnClickListener {
            addInsert(addSide())
        }
        findViewById<Button>(R.id.restore).setOnClickListener { confirmRestore() }
        // Called last because render reads every view found above.
        render()
    }

    /**
     * The order matters: the new layout replaces the field before saving, and render runs last so
     * every view and spinner reads the layout just stored.
     */
    private fun commit(next: ActionLayout) {
        layout = next
        prefs.setActionLayout(next)
        render()
    }

    private fun render() {
        // Drop a selection whose chip is no longer on the bar before drawing.
        val sel = selectedId
        // barChipSide returns null for an id that sits on neither side of the bar.
        if (sel != null && barChipSide(layout, sel) == null) selectedId = null
        bindPreview()
        bindSelected()
        bindInserts()
        bindSpinner(findViewById(R.id.slot_space_tap), KeySlot.SpaceTap)
        bindSpinner(findViewById(R.id.slot_space_hold), KeySlot.SpaceHold)
        bindSpinner(findViewById(R.id.slot_space_swipe), KeySlot.SpaceSwipe)
        bindSpinner(findViewById(R.id.slot_enter_hold), KeySlot.EnterHold)
        bindSpinner(findViewById(R.id.slot_comma_double), KeySlot.CommaDoubleTap)
        bindSpinner(findViewById(R.id.slot_screenshot_tap), KeySlot.ScreenshotTap)
        bindDigitHolds()
    }

    /**
     * Rebuilt from scratch on every render. Slots without a digitChar get no row.
     */
    private fun bindDigitHolds() {
        digitHoldList.removeAllViews()
        for (slot in DIGIT_HOLD_SLOTS) {
            val digit = slot.digitChar ?: continue
            val row = layoutInflater.inflate(R.layout.item_key_slot, digitHoldList, false)
            row.findViewById<TextView>(R.id.slot_label).text =
                getString(R.string.settings_digit_hold_n, digit.toString())
            bindSpinner(row.findViewById(R.id.slot_spinner), slot)
            digitHoldList.addView(row)
        }
    }

    /**
     * Fills a spinner with the slot's allowed actions and preselects the one the slot resolves to
     * now. If that action is not among the choices, indexOf gives -1, which is raised to 0, so the
     * first choice is shown.
     */
    private fun bindSpinner(spinner: Spinner, slot: KeySlot) {
        val choices = slotBindChoices(layout, slot)
        val effective = resolveKeySlot(layout, slot)
        spinner.adapter = ArrayAdapter(
            this,
            R.layout.settings_spinner_item,
            choices.map { chipTitle(it) },
        ).also { it.setDropDownViewResource(R.layout.settings_spinner_dropdown_item) }
        spinner.setSelection(choices.indexOf(effective).coerceAtLeast(0), false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Ignores a position outside the choice list.
                val picked = choices.getOrNull(position) ?: return
                val current = resolveKeySlot(layout, slot)
                // Commits only when the pick differs from the slot's resolved action. Reselecting
                // the shown value, including a selection the spinner reports while being re-bound,
                // therefore neither saves nor redraws.
                if (picked != current) commit(setKeyBind(layout, slot, picked))
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Draws the left chips, then the status placeholder, then the right chips. Only the last right
     * chip has no end margin, so the row ends flush. Every left chip keeps its margin because the
     * status chip follows it.
     */
    private fun bindPreview() {
        previewRow.removeAllViews()
        layout.idleBar.left.forEach { previewRow.addView(previewChip(it.actionId, false)) }
        previewRow.addView(statusChip())
        layout.idleBar.right.forEachIndexed { i, binding ->
            previewRow.addView(previewChip(binding.actionId, i == layout.idleBar.right.lastIndex))
        }
    }

    /**
     * Hides the panel when nothing is selected. Otherwise each nudge button is enabled only when
     * canNudgeBarChip allows a move in that direction.
     */
    private fun bindSelected() {
        val id = selectedId
        if (id == null) {
            selectedPanel.visibility = View.GONE
            return
        }
        selectedPanel.visibility = View.VISIBLE
        selectedLabel.text = getString(R.string.settings_actions_selected, chipTitle(id))
        nudgeLeft.isEnabled = canNudgeBarChip(layout, id, -1)
        nudgeRight.isEnabled = canNudgeBarChip(layout, id, 1)
    }

    /** New chips follow the selection's side; otherwise default to idle-left. */
    private fun addSide(): IdleSide {
        val sel = selectedId
        // A selected id that barChipSide cannot place also falls back to Left.
        return sel?.let { barChipSide(layout, it) } ?: IdleSide.Left
    }

    /** Preview chip for an idle-bar action; tap toggles selection. */
    private fun previewChip(id: String, lastOnSide: Boolean): View {
        val density = resources.displayMetrics.density
        // Sizes are given in dp and converted to pixels. At density 2.75 the chip is 110 px
        // square, the margin is 11 px, and the padding is 24 px after truncating 24.75.
        val size = (40 * density).toInt()
        val margin = (4 * density).toInt()
        val pad = (9 * density).toInt()
        // Only these three ids are drawn as icons; every other action is shown as a short text
        // label.
        val view: View = if (id == "paste" || id == "mic" || id == "settings") {
            ImageView(this).apply {
                setImageResource(
                    when (id) {
                        "paste" -> R.drawable.ic_paste
                        "mic" -> R.drawable.ic_mic
                        else -> R.drawable.ic_settings
                    },
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(pad, pad, pad, pad)
            }
        } else {
            TextView(this).apply {
                text = previewLabel(id)
                setTextColor(getColor(R.color.ime_text))
                textSize = 13f
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
            }
        }
        view.setBackgroundResource(R.drawable.ime_key_bg)
        view.isClickable = true
        view.isFocusable = true
        // Marks the chip matching the selection so its background can show the selected state.
        view.isSelected = id == selectedId
        view.contentDescription = chipTitle(id)
        view.layoutParams = LinearLayout.LayoutParams(size, size).apply {
            if (!lastOnSide) marginEnd = margin
        }
        view.setOnClickListener {
            // Tapping the selected chip clears the selection; tapping any other chip selects it.
            // The full redraw then updates the highlight and the panel.
            selectedId = if (selectedId == id) null else id
            render()
        }
        return view
    }

    /**
     * A non-clickable placeholder, 72 by 40 dp, that stands between the left and right chips the
     * way the bar's status area does.
     */
    private fun statusChip(): View {
        val density = resources.displayMetrics.density
        return TextView(this).apply {
            text = getString(R.string.settings_actions_preview_status)
            setTextColor(getColor(R.color.ime_text_muted))
            textSize = 12f
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.settings_status_chip)
            layoutParams = LinearLayout.LayoutParams(
                (72 * density).toInt(),
                (40 * density).toInt(),
            ).apply { marginEnd = (4 * density).toInt() }
        }
    }

    /**
     * Emoji is shown as a glyph. Every other action uses its title cut to four characters, so
     * "Select all" becomes "Sele".
     */
    private fun previewLabel(id: String): String = when (id) {
        "emoji" -> "😀"
        else -> chipTitle(id).take(4)
    }

    /**
     * One row per insert. Deleting clears the selection first if it points at that insert's id,
     * then commits the layout without it.
     */
    private fun bindInserts() {
        insertList.removeAllViews()
        layout.inserts.forEach { ins ->
            val row = layoutInflater.inflate(R.layout.item_insert_row, insertList, false)
            row.findViewById<TextView>(R.id.insert_row_label).text = ins.label
            row.findViewById<Button>(R.id.insert_row_delete).setOnClickListener {
                if (selectedId == ins.id) selectedId = null
                commit(deleteUserInsert(layout, ins.id))
            }
            insertList.addView(row)
        }
    }

    private fun pickAndAdd(side: IdleSide) {
        // The bar holds at most 8 chips. The picker opens only below that limit and only when some
        // action is still unplaced.
        if (barChipCount(layout) >= IDLE_BAR_MAX_CHIPS) {
            toast(R.string.settings_actions_full)
            return
        }
        val choices = availableBarChips(layout)
        if (choices.isEmpty()) {
            toast(R.string.settings_actions_none_available)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_actions_picker_title)
            .setItems(choices.map { chipTitle(it) }.toTypedArray()) { _, which ->
                val id = choices[which]
                // If addBarChip returns null, nothing changes. On success the new chip becomes the
                // selection, so it can be nudged or removed right away.
                addBarChip(layout, id, side)?.let {
                    selectedId = id
                    commit(it)
                }
            }
            .show()
    }

    /**
     * Checks the label and then the payload, showing only the first failure. From addUserInsert,
     * InsertCap maps to the full message and any other error to the bad-label message. The input
     * fields are cleared only on success.
     */
    private fun addInsert(side: IdleSide) {
        val label = insertLabel.text.toString()
        val payload = insertPayload.text.toString()
        if (validateInsertLabel(label) != null) {
            showInsertError(R.string.settings_actions_insert_bad_label)
            return
        }
        if (validateInsertPayload(payload) != null) {
            showInsertError(R.string.settings_actions_insert_bad_payload)
            return
        }
        val (next, err) = addUserInsert(layout, label, payload, side)
        if (err != null) {
            showInsertError(
                if (err == InsertEditError.InsertCap) R.string.settings_actions_insert_full
                else R.string.settings_actions_insert_bad_label,
            )
            return
        }
        insertError.visibility = View.GONE
        insertLabel.setText("")
        insertPayload.setText("")
        // An insert can be stored without a bar chip when the bar is full. Comparing chip counts
        // tells the two cases apart: 8 before and 8 after gives false, so the insert is kept,
        // nothing is selected, and the full toast appears after saving.
        val addedToBar = barChipCount(next) > barChipCount(layout)
        // Assumes the new insert is the last one in the list.
        val newId = if (addedToBar) next.inserts.lastOrNull()?.id else null
        if (addedToBar) selectedId = newId
        commit(next)
        if (!addedToBar) toast(R.string.settings_actions_full)
    }

    private fun showInsertError(res: Int) {
        insertError.visibility = View.VISIBLE
        insertError.setText(res)
    }

    /**
     * If removing the chip would leave settings unbound, a confirmation dialog appears first.
     * Otherwise the chip is removed at once. Both paths clear the selection before committing.
     */
    private fun onRemoveChip(id: String) {
        if (removeWouldUnbindSettings(layout, id)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.settings_actions_remove_settings_title)
                .setMessage(R.string.settings_actions_remove_settings)
                .setPositiveButton(R.string.settings_actions_remove) { _, _ ->
                    selectedId = null
                    commit(removeBarChip(layout, id))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        selectedId = null
        commit(removeBarChip(layout, id))
    }

    /**
     * Clears the stored layout and reads it back from prefs, then redraws without going through
     * commit, since there is nothing new to save. The insert error is hidden, but the insert input
     * fields keep their text.
     */
    private fun confirmRestore() {
        AlertDialog.Builder(this)
            .setMessage(R.string.settings_actions_restore_confirm)
            .setPositiveButton(R.string.settings_actions_restore) { _, _ ->
                prefs.clearActionLayout()
                layout = prefs.actionLayout()
                selectedId = null
                insertError.visibility = View.GONE
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Built-in action ids map to fixed strings. Any other id, such as a user insert, uses its
     * label from lookupLabel, or the raw id when that label is empty.
     */
    private fun chipTitle(id: String): String = when (id) {
        "mic" -> getString(R.string.settings_action_mic)
        "space" -> getString(R.string.key_space)
        "paste" -> getString(R.string.key_paste)
        "emoji" -> getString(R.string.key_emoji_cd)
        "clip_history" -> getString(R.string.overlay_clip_title)
        "settings" -> getString(R.string.key_settings_cd)
        "enter" -> getString(R.string.key_enter)
        "switch_ime" -> getString(R.string.key_switch)
        "cursor_swipe" -> getString(R.string.settings_action_cursor_swipe)
        "period_replace" -> getString(R.string.settings_action_period_replace)
        "select_all" -> getString(R.string.settings_action_select_all)
        "none" -> getString(R.string.settings_action_none)
        else -> lookupLabel(layout, id).ifEmpty { id }
    }

    /**
     * Short toast used for the cap and no-choices messages.
     */
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
}
