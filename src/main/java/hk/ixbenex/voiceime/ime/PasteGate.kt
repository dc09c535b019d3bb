/*
 * Result of decidePaste: whether the clipboard text is pasted or ignored.
 */
package hk.ixbenex.voiceime.ime

enum class PasteGate { Ignore, Paste }
