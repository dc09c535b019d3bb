package hk.ixbenex.voiceime.ime

enum class SettingsTab { Voice, Look, Keys, About }
