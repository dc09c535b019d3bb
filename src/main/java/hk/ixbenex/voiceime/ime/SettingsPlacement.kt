package hk.ixbenex.voiceime.ime

// Per-domain placements in the Settings hub.
enum class SettingsPlacement { Action, Look, VoicePolicy, KeyboardPolicy }
