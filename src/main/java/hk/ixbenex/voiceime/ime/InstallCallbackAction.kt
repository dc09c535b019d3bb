/*
 * The four outcomes that decideInstallCallback can return for an install commit callback.
 */
package hk.ixbenex.voiceime.ime

enum class InstallCallbackAction { Ignore, Confirm, Installed, Failed }
