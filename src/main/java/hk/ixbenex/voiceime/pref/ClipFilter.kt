/*
 * Bundles clip-list filter settings; every field has a default, so @JvmOverloads suits Java
 * callers.
 */
package hk.ixbenex.voiceime.pref

data class ClipFilter @JvmOverloads constructor(val search: String = "", val kind: String? = null, val day: String? = null, val unknownDay: Boolean = false, val favoritesOnly: Boolean = false, val pinnedFirst: Boolean = false)
