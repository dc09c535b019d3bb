@file:JvmName("SettingsTabKt")

package hk.ixbenex.voiceime.ime

/** Target tab for each settings-hub placement. */
fun settingsTabFor(placement: SettingsPlacement): SettingsTab = when (placement) {
    SettingsPlacement.Action          -> SettingsTab.Keys
    SettingsPlacement.Look            -> SettingsTab.Look
    SettingsPlacement.VoicePolicy     -> SettingsTab.Voice
    SettingsPlacement.KeyboardPolicy  -> SettingsTab.Keys
}
