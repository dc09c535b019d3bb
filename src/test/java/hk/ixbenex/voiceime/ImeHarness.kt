package hk.ixbenex.voiceime

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.FrameLayout
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the device's part for IME tests: an activity with a real EditText, bound to the service as the
 * system would bind the focused editor, and the service's input view laid out on a phone-sized window.
 */
class ImeHarness<S : InputMethodService>(serviceClass: Class<S>, inputType: Int = InputType.TYPE_CLASS_TEXT) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editor = EditText(activity).apply { this.inputType = inputType }
    val service: S = Robolectric.buildService(serviceClass).create().get()
    lateinit var inputView: View
    lateinit var info: EditorInfo
    lateinit var connection: InputConnection

    init {
        activity.setContentView(FrameLayout(activity).apply { addView(editor) })
        editor.requestFocus()
        start()
    }

    /** Creates the input view and starts input on the editor, as the framework does on focus. */
    fun start(): ImeHarness<S> {
        info = EditorInfo().apply { packageName = activity.packageName; fieldId = editor.id }
        connection = editor.onCreateInputConnection(info)
        inputView = service.onCreateInputView()
        val window = FrameLayout(service)
        window.addView(inputView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout(window)
        setField("mDecorViewVisible", true)
        setField("mShowInputRequested", true)
        setField("mIsInputViewShown", true)
        val start = InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType,
        )
        start.isAccessible = true
        start.invoke(service, connection, info, false)
        idle()
        layout(window)
        return this
    }

    fun text(): String = editor.text.toString()

    fun idle() = ShadowLooper.idleMainLooper()

    private fun layout(root: View) {
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
        )
        root.layout(0, 0, 1080, root.measuredHeight)
    }

    private fun setField(name: String, value: Any) {
        val f = InputMethodService::class.java.getDeclaredField(name)
        f.isAccessible = true
        f.set(service, value)
    }
}
