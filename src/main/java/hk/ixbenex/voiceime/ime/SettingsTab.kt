/*
 * Maps settings-hub placements to tabs; the exhaustive when makes any new placement choose a tab.
 */
package hk.ixbenex.voiceime.ime

enum class SettingsTab { Voice, Look, Keys, About }

/** Target tab for each settings-hub placement. */
fun settingsTabFor(placement: SettingsPlacement): SettingsTab = when (placement) {
    // Action shares the Keys tab with KeyboardPolicy.
    SettingsPlacement.Action          -> SettingsTab.Keys
    SettingsPlacement.Look            -> SettingsTab.Look
    SettingsPlacement.VoicePolicy     -> SettingsTab.Voice
    SettingsPlacement.KeyboardPolicy  -> SettingsTab.Keys
}
