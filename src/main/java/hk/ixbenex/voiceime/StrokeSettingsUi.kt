/*
 * Lets the user choose which letter key types each stroke in the stroke input method, and shows
 * the stroke data's licence texts. bind() fills six spinners with the letters A to Z. It then
 * shows the current key set and keeps it in one local variable, which the spinner listeners and
 * the reset button all read and replace. Each change is remapped, saved to prefs and shown again
 * on every spinner.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import hk.ixbenex.voiceime.ime.Stroke
import hk.ixbenex.voiceime.ime.StrokeKeys
import hk.ixbenex.voiceime.ime.remapStrokeKey
import hk.ixbenex.voiceime.pref.ImePrefs

internal class StrokeSettingsUi(
    private val activity: Activity,
    private val prefs: ImePrefs,
) {
    fun bind() {
        // The order of these spinners must match Stroke.entries, because the same index picks both
        // the spinner and the stroke that gets remapped.
        val spinners = listOf(
            R.id.stroke_horizontal,
            R.id.stroke_vertical,
            R.id.stroke_falling,
            R.id.stroke_dot,
            R.id.stroke_fold,
            R.id.stroke_any,
        ).map { activity.findViewById<Spinner>(it) }
        var keys = prefs.strokeKeys()
        val letters = ('A'..'Z').map { it.toString() }
        spinners.forEach { spinner ->
            spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, letters)
                .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        }
        // Stored letters are lowercase, so 'c' gives position 2, which shows "C". Every spinner is
        // redrawn, so any other stroke changed by a remap is shown too.
        fun render() = spinners.forEachIndexed { index, spinner ->
            spinner.setSelection(keys.letters[index].code - 'a'.code)
        }
        render()
        spinners.forEachIndexed { index, spinner ->
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long,
                ) {
                    // Turns the position back into a lowercase letter: position 2 gives 'c'. An
                    // out-of-range position does nothing.
                    val value = spinner.selectedItemPosition.takeIf { it in 0..25 }?.let { ('a' + it) } ?: return
                    // setSelection in render() also fires this listener, so this check stops a
                    // save and a redraw when the key has not changed.
                    if (keys.letters[index] == value) return
                    keys = remapStrokeKey(keys, Stroke.entries[index], value)
                    prefs.setStrokeKeys(keys)
                    render()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        // Reset clears the saved keys and goes back to the default StrokeKeys(), so later changes
        // start from the defaults.
        activity.findViewById<android.view.View>(R.id.stroke_reset).setOnClickListener {
            prefs.clearStrokeKeys()
            keys = StrokeKeys()
            render()
        }
        activity.findViewById<android.view.View>(R.id.stroke_licenses).setOnClickListener {
            // The three asset texts are joined with a blank line between them.
            val text = listOf("stroke/NOTICE", "stroke/source/LICENSE", "stroke/source/COPYING-GPL-3.0")
                .joinToString("\n\n") { activity.assets.open(it).bufferedReader().use { reader -> reader.readText() } }
            AlertDialog.Builder(activity)
                .setTitle(R.string.stroke_licenses)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.stroke_source) { _, _ ->
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/rime/rime-stroke/tree/1e8fff9b9494ddec23b0cbc526bcfd8171a6fd48"))) }
                }
                .show()
        }
    }
}
