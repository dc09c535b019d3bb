/*
 * Subclasses androidx FileProvider unchanged, giving clipboard files their own provider class.
 */
package hk.ixbenex.voiceime.clipboard

import androidx.core.content.FileProvider

class ClipboardFileProvider : FileProvider()
