/*
 * Drives ActionLayoutActivity through Robolectric and checks each edit against what ImePrefs has
 * stored, not against the screen. The edits are moving and removing an idle-bar chip, adding one
 * back from the picker dialog, and confirming before the only settings chip goes. Then it adds and
 * deletes a user insert, rebinds the space-hold slot through its spinner and restores the
 * defaults. The steps share one activity and one test, and each assertion depends on the layout
 * the previous step left behind.
 */
package hk.ixbenex.voiceime

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.defaultActionLayout
import hk.ixbenex.voiceime.ime.resolveKeySlot
import hk.ixbenex.voiceime.ime.slotBindChoices
import hk.ixbenex.voiceime.pref.ImePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActionLayoutActivityTest {
    /**
     * The activity is built and set up when the test instance is constructed, so each test starts
     * with a fresh activity; prefs reads the same stored layout the activity writes.
     */
    private val activity = Robolectric.buildActivity(ActionLayoutActivity::class.java).setup().get()
    private val prefs = ImePrefs(activity)
    /**
     * Returns the stored idle bar's left side as action ids, so assertions see what was persisted.
     */
    private fun left() = prefs.actionLayout().idleBar.left.map { it.actionId }
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    /**
     * Finds the preview child whose content description equals the title; first() throws if no
     * chip matches.
     */
    private fun chip(title: String) =
        (0 until preview().childCount).map { preview().getChildAt(it) }.first { it.contentDescription == title }
    /**
     * Presses the positive button of the newest alert dialog, then drains the main looper so the
     * confirmed change is stored before the next assertion.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }
    private fun preview() = activity.findViewById<LinearLayout>(R.id.preview_row)

    @Test fun editsChipsInsertsAndSlotsThenRestores() {
        val emoji = activity.getString(R.string.key_emoji_cd)
        // Selecting the emoji chip and pressing right moves it one place; the assertion shows it
        // then sits last of four.
        chip(emoji).performClick()
        click(R.id.chip_right)
        assertEquals(listOf("paste", "settings", "lookup", "emoji"), left())

        // Remove acts on the selected chip, which is still the emoji chip.
        click(R.id.chip_remove)
        assertEquals(listOf("paste", "settings", "lookup"), left())

        click(R.id.add_chip)
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The picker lists chips by their content description, so the emoji title's index picks
        // it, and the pick is appended at the end.
        picker.clickOnItem(picker.items.indexOf(emoji))
        assertEquals(listOf("paste", "settings", "lookup", "emoji"), left())

        // Removing the only settings binding asks first; nothing changes until confirmed.
        chip(activity.getString(R.string.key_settings_cd)).performClick()
        // The settings chip is the layout's only settings binding, so removal waits for a confirm
        // dialog and the stored list stays unchanged.
        click(R.id.chip_remove)
        assertEquals(listOf("paste", "settings", "lookup", "emoji"), left())
        confirm()
        assertEquals(listOf("paste", "lookup", "emoji"), left())

        activity.findViewById<EditText>(R.id.insert_label).setText("地址")
        activity.findViewById<EditText>(R.id.insert_payload).setText("香港中環皇后大道中1號")
        // The new insert gets a generated id, and that id is appended to the left bar after the
        // existing chips.
        click(R.id.insert_add)
        val insert = prefs.actionLayout().inserts.single()
        assertEquals("香港中環皇后大道中1號", insert.payload)
        assertEquals(listOf("paste", "lookup", "emoji", insert.id), left())
        val insertList = activity.findViewById<LinearLayout>(R.id.insert_list)
        // Deleting the row removes the stored insert and its row from insert_list.
        insertList.getChildAt(0).findViewById<Button>(R.id.insert_row_delete).performClick()
        assertEquals(emptyList<Any>(), prefs.actionLayout().inserts)
        assertEquals(0, insertList.childCount)

        val layout = prefs.actionLayout()
        // The first choice that differs from the current binding is picked, so the change is one
        // the later assertions can detect.
        val picked = slotBindChoices(layout, KeySlot.SpaceHold).first { it != resolveKeySlot(layout, KeySlot.SpaceHold) }
        activity.findViewById<Spinner>(R.id.slot_space_hold)
            .setSelection(slotBindChoices(layout, KeySlot.SpaceHold).indexOf(picked))
        // The spinner's selection callback is posted, so the looper is idled before prefs are
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals(picked, resolveKeySlot(prefs.actionLayout(), KeySlot.SpaceHold))

        click(R.id.restore)
        // Restore asks first; after confirming, the raw stored layout is cleared and the activity
        // holds defaultActionLayout().
        confirm()
        assertNull(prefs.actionLayoutRaw())
        assertEquals(defaultActionLayout(), activity.layout)
        // With nothing stored, the space-hold slot no longer resolves to the binding chosen above.
        assertNotEquals(picked, resolveKeySlot(prefs.actionLayout(), KeySlot.SpaceHold))
        assertEquals(6, preview().childCount)
    }
}
