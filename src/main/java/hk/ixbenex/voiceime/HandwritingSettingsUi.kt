/*
 * Binds a handwriting auto-commit switch and delay spinner in an activity to the stored
 * auto-commit settings. bind reads the settings once into a local copy and fills the spinner with
 * one label per HandwritingCommitDelay entry. Both listeners replace that copy and write it back
 * through prefs.setHandwritingAutoCommit. The spinner and its label are enabled only while the
 * switch is on, and bind needs the activity's layout with these view ids already set.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import hk.ixbenex.voiceime.ime.HandwritingAutoCommitSettings
import hk.ixbenex.voiceime.ime.HandwritingCommitDelay
import hk.ixbenex.voiceime.pref.ImePrefs

class HandwritingSettingsUi(
  private val activity: Activity,
  private val prefs: ImePrefs,
) {

  fun bind() {
    val autoCommitSwitch = activity.findViewById<Switch>(R.id.ink_auto_commit)
    val autoCommitDelay = activity.findViewById<Spinner>(R.id.ink_auto_delay)
    val autoCommitDelayLabel = activity.findViewById<View>(R.id.ink_auto_delay_label)
    var settings = prefs.handwritingAutoCommit()

    val options = HandwritingCommitDelay.entries
    val labels =
      options.map { delay ->
        val seconds =
          if (delay.millis % 1_000L == 0L) {
            (delay.millis / 1_000L).toString()
          } else {
            (delay.millis / 1_000.0).toString()
          }
        activity.getString(R.string.ink_auto_seconds, seconds)
      }
    autoCommitDelay.adapter =
      ArrayAdapter(activity, android.R.layout.simple_spinner_item, labels).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      }
    autoCommitDelay.setSelection(options.indexOf(settings.delay))
    autoCommitSwitch.isChecked = settings.enabled
    applyEnabled(autoCommitDelay, settings, autoCommitDelayLabel)
    autoCommitSwitch.setOnCheckedChangeListener { _, enabled ->
      settings = settings.copy(enabled = enabled)
      prefs.setHandwritingAutoCommit(settings)
      applyEnabled(autoCommitDelay, settings, autoCommitDelayLabel)
    }
    autoCommitDelay.onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          val delay = options.getOrNull(position) ?: return
          // The spinner can report its restored selection after layout; returning when it matches
          // the current delay avoids a redundant write.
          if (delay == settings.delay) return
          settings = settings.copy(delay = delay)
          prefs.setHandwritingAutoCommit(settings)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
      }
  }

  private fun applyEnabled(
    autoCommitDelay: Spinner,
    settings: HandwritingAutoCommitSettings,
    autoCommitDelayLabel: View,
  ) {
    autoCommitDelay.isEnabled = settings.enabled
    autoCommitDelayLabel.isEnabled = settings.enabled
  }
}
