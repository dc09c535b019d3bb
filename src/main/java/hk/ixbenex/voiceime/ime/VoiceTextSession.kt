package hk.ixbenex.voiceime.ime

/**
 * The editor target of one dictation round and the composing preview it wrote there. Text goes
 * only to the target bound by [begin]; with no target every call does nothing and returns false.
 */
class VoiceTextSession<T : Any> {
    private var target: T? = null
    // The preview text this session owns in the target; empty when none.
    private var owned = ""

    fun begin(target: T?) {
        this.target = target
        owned = ""
    }

    /** Writes [text] as the preview; it is owned only when [write] succeeded. */
    fun preview(text: String, write: (T, String) -> Boolean): Boolean {
        val t = target ?: return false
        if (!write(t, text)) return false
        owned = text
        return true
    }

    /** Writes final [text], which replaces the owned preview when [write] succeeded. */
    fun commit(text: String, write: (T, String) -> Boolean): Boolean {
        val t = target ?: return false
        val ok = write(t, text)
        if (ok) owned = ""
        return ok
    }

    /** Clears the owned preview; false when there was none. */
    fun clear(clearer: (T) -> Unit): Boolean {
        val t = target ?: return false
        if (owned.isEmpty()) return false
        clearer(t)
        owned = ""
        return true
    }

    fun discard(clearer: (T) -> Unit) {
        clear(clearer)
        target = null
    }

    /**
     * Moves the session to [newTarget]. An owned preview moves with it only when [remark] marks it
     * there again; otherwise the session stays on its target and returns false.
     */
    fun rebind(newTarget: T, remark: (T, String) -> Boolean): Boolean {
        target ?: return false
        if (owned.isNotEmpty() && !remark(newTarget, owned)) return false
        target = newTarget
        return true
    }
}
