/*
 * Hosts an Android EditText as a Flutter platform view and keeps its text, selection, height and
 * Enter presses in step with Dart over a method channel of its own. Dart drives it with setStyle,
 * setValue, focus and blur, while edits and caret moves in the field are gathered into one posted
 * report that carries an increasing revision. setValue must echo that revision before its value is
 * applied, so a stale Dart value cannot overwrite newer typing. The height of the visible lines is
 * measured after layout and sent in logical pixels. dispose sets a flag that the call handler and
 * every posted callback check.
 */
package ir.sylalor.pritavan.textfield

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.widget.TextViewCompat
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.math.floor
import kotlin.math.roundToInt

class AppTextFieldView(
    context: Context,
    viewId: Int,
    messenger: BinaryMessenger,
    params: Map<*, *>,
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * The view id is part of the name, so each instance talks on its own channel.
     */
    private val channel = MethodChannel(messenger, "ir.sylalor.pritavan/text_field_$viewId")
    private val field = Field(context)
    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    /**
     * Converts Dart's logical sizes (font, padding, caret) to device pixels, and the measured
     * height back.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * True while applyValue writes a Dart value, so the watcher and selection callbacks it
     * triggers do not send that value back to Dart as a report.
     */
    private var applying = false
    private var disposed = false

    /// Bumped by every report. `setValue` echoes the latest revision back;
    /// a mismatch means Dart's copy is behind the field.
    private var revision = 0

    // Last value reported to Dart; unchanged values are not reported again.
    private var reportedText = ""
    private var reportedStart = 0
    private var reportedEnd = 0

    // `multiline` starts null so the first style message always configures
    // the input type.
    private var multiline: Boolean? = null
    private var enterKeyHint: String? = null
    private var sendsOnEnter = false
    private var maxLines = 1

    // Whether a `report(false)` is already posted; changes before it runs
    // coalesce into that one report.
    private var reportPosted = false
    /**
     * -1 never equals a measured height, so the first measurement is always sent.
     */
    private var reportedHeight = -1
    private var heightPosted = false
    private val reportRunnable = Runnable {
        // The flag is cleared before reporting, so a change made after this point posts a fresh
        // report.
        reportPosted = false
        report(force = false)
    }
    private val heightRunnable = Runnable {
        heightPosted = false
        reportHeight()
    }

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            scheduleHeight()
            onFieldChanged()
        }
    }

    /**
     * Only a change of width schedules a measurement. A change of height alone does not.
     */
    private val layoutListener =
        View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) scheduleHeight()
        }

    /**
     * Style is applied before the value, so the first height measurement uses the styled font.
     * Listeners and the call handler are installed only after the initial value is written, so
     * that value produces no report.
     */
    init {
        field.background = null
        field.includeFontPadding = false
        field.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        field.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        field.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        field.isFocusable = true
        field.isFocusableInTouchMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            field.isFallbackLineSpacing = false
        }
        (params["style"] as? Map<*, *>)?.let { applyStyle(it) }
        val text = params["text"] as? String ?: ""
        // Missing offsets put the caret at the end. For example, "abc" with no start or end gives
        // a caret at 3.
        val start = (params["start"] as? Number)?.toInt() ?: text.length
        val end = (params["end"] as? Number)?.toInt() ?: text.length
        applyValue(text, start, end)

        field.onSelection = { onFieldChanged() }
        field.addTextChangedListener(watcher)
        // Width changes can rewrap the text, so they re-measure the height.
        field.addOnLayoutChangeListener(layoutListener)
        field.setOnKeyListener(::onKey)
        field.setOnEditorActionListener { _, _, event -> onEditorAction(event) }
        channel.setMethodCallHandler(this)
    }

    override fun getView(): View = field

    /**
     * Removes posted runnables and listeners. A retry already posted by focus checks disposed
     * itself.
     */
    override fun dispose() {
        disposed = true
        channel.setMethodCallHandler(null)
        field.removeCallbacks(reportRunnable)
        field.removeCallbacks(heightRunnable)
        field.removeTextChangedListener(watcher)
        field.removeOnLayoutChangeListener(layoutListener)
        field.onSelection = null
        field.setOnKeyListener(null)
        field.setOnEditorActionListener(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // After dispose every call still succeeds with null, so Dart never sees an error from a
        // late message.
        if (disposed) {
            result.success(null)
            return
        }
        when (call.method) {
            "setStyle" -> {
                (call.arguments as? Map<*, *>)?.let { applyStyle(it) }
                result.success(null)
            }
            "setValue" -> {
                setValue(call)
                result.success(null)
            }
            "focus" -> {
                focus()
                result.success(null)
            }
            "blur" -> {
                blur()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /// Dart → platform value sync. A value is applied only when it carries
    /// the current revision and no report is pending; otherwise Dart is
    /// resynchronized with a forced report of the field's current value.
    private fun setValue(call: MethodCall) {
        val text = call.argument<String>("text") ?: ""
        val start = call.argument<Number>("start")?.toInt() ?: text.length
        val end = call.argument<Number>("end")?.toInt() ?: text.length
        val requestRevision = call.argument<Number>("revision")?.toInt() ?: 0
        // The revision must match and no report may be pending. Example: the native revision is 5
        // because an input report is in flight, and Dart sends revision 4. The value is dropped,
        // and the field's text goes out as revision 6.
        if (requestRevision == revision && !reportPosted) {
            applyValue(text, start, end)
            return
        }
        field.removeCallbacks(reportRunnable)
        reportPosted = false
        // Forced, so Dart is resent the field's value even when it equals the last report.
        report(force = true)
    }

    private fun applyValue(text: String, start: Int, end: Int) {
        applying = true
        try {
            // setText runs only on a difference, and its watcher callback is muted by applying.
            if (field.text?.toString() != text) field.setText(text)
            val len = field.length()
            // Order the range before clamping it to the text.
            val s = minOf(start, end).coerceIn(0, len)
            val e = maxOf(start, end).coerceIn(0, len)
            // Skip writing a selection that is already in place.
            val sel = selection()
            if (sel.first != s || sel.second != e) field.setSelection(s, e)
        } finally {
            applying = false
        }
        // The applied value becomes the baseline for report, so it is not echoed back. The
        // revision is not bumped, so Dart's copy still matches.
        reportedText = field.text?.toString() ?: ""
        val sel = selection()
        reportedStart = sel.first
        reportedEnd = sel.second
        scheduleHeight()
    }

    private fun selection(): Pair<Int, Int> {
        val len = field.length()
        // A negative offset, meaning no selection, is read as the end of the text. The pair is
        // returned ordered.
        val s = field.selectionStart.let { if (it >= 0) it else len }
        val e = field.selectionEnd.let { if (it >= 0) it else len }
        return minOf(s, e) to maxOf(s, e)
    }

    fun onFieldChanged() {
        // While a report is posted, further changes are left for that report to pick up.
        if (applying || disposed) return
        if (reportPosted) return
        reportPosted = true
        field.post(reportRunnable)
    }

    private fun report(force: Boolean) {
        if (disposed) return
        val text = field.text?.toString() ?: ""
        val (start, end) = selection()
        // A report whose text is unchanged, including a forced one, is sent as "selection" rather
        // than "input".
        val textChanged = text != reportedText
        val changed = force || textChanged ||
            start != reportedStart || end != reportedEnd
        if (!changed) return
        // Incremented before sending, so the message carries the revision that Dart must echo in
        // setValue.
        revision++
        reportedText = text
        reportedStart = start
        reportedEnd = end
        channel.invokeMethod(
            if (textChanged) "input" else "selection",
            mapOf("text" to text, "start" to start, "end" to end, "revision" to revision),
        )
    }

    private fun scheduleHeight() {
        if (disposed || heightPosted) return
        heightPosted = true
        // Measured after the pending layout pass.
        field.post(heightRunnable)
    }

    private fun reportHeight() {
        if (disposed) return
        // No layout yet means nothing to measure; a later text or width change schedules another
        // attempt.
        val layout = field.layout ?: return
        // Example: with 5 wrapped lines and maxLines 3, getLineTop(3) is the top of the fourth
        // line, which is the bottom of the third. At least one line is always counted.
        val visibleLines = layout.lineCount.coerceIn(1, maxLines)
        val contentHeight =
            layout.getLineTop(visibleLines) + field.compoundPaddingTop + field.compoundPaddingBottom
        if (contentHeight == reportedHeight) return
        reportedHeight = contentHeight
        // Example: 84 px at density 2.0 is reported as 42.0.
        channel.invokeMethod("height", mapOf("height" to contentHeight / density.toDouble()))
    }

    private fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Without both conditions, Enter falls through to the field's default handling.
        if (multiline != true || !sendsOnEnter) return false
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {}
            else -> return false
        }
        // Shift+Enter / Enter inside an IME composition keeps its usual meaning.
        if (event.isShiftPressed) return false
        val text = field.text
        // A composing span start of -1 means no IME composition is active.
        if (text != null && BaseInputConnection.getComposingSpanStart(text) != -1) return false
        // Enter arrives as DOWN then UP; consume both so the field never
        // inserts a newline, but fire once.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) sendEnter()
        return true
    }

    private fun onEditorAction(event: KeyEvent?): Boolean {
        // Only single-line fields handle the editor action.
        if (multiline != false) return false
        // An IME action without a key event always sends; a key event sends
        // only on its first DOWN.
        if (event == null || event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            sendEnter()
        }
        // Returning true consumes the action, so TextView's own handling of it does not run.
        return true
    }

    private fun sendEnter() {
        if (disposed) return
        // Flush a pending report so Dart has the latest value before the enter.
        if (reportPosted) {
            // Cancels the posted copy so the same change is not reported twice.
            field.removeCallbacks(reportRunnable)
            reportPosted = false
            report(force = false)
        }
        channel.invokeMethod("enter", null)
    }

    private fun focus() {
        if (!field.hasFocus()) field.requestFocus()
        if (!field.hasFocus()) return
        // If the IME refuses now, one retry is posted, and it runs only while the field is still
        // focused and not disposed.
        if (!imm.showSoftInput(field, 0)) field.post {
            if (!disposed && field.hasFocus()) imm.showSoftInput(field, 0)
        }
    }

    private fun blur() {
        if (!field.hasFocus()) return
        field.clearFocus()
        // clearFocus can hand focus straight back to this field. In that case focus is moved to
        // the enclosing FlutterView.
        if (field.hasFocus()) flutterView()?.requestFocus()
    }

    private fun flutterView(): View? {
        // Walks up the parent chain until a FlutterView is found, or returns null if there is
        // none.
        var parent = field.parent
        while (parent != null) {
            if (parent is FlutterView) return parent
            parent = parent.parent
        }
        return null
    }

    private fun applyStyle(style: Map<*, *>) {
        // Defaults are multiline true and hint "enter", which imeAction maps to
        // IME_ACTION_UNSPECIFIED.
        configureInput(
            style["multiline"] as? Boolean ?: true,
            style["enterKeyHint"] as? String ?: "enter",
        )
        // Missing or below 1 becomes 1. This value is not given to the EditText; it only caps the
        // lines counted by reportHeight.
        maxLines = (style["maxLines"] as? Number)?.toInt()?.coerceAtLeast(1) ?: 1
        sendsOnEnter = style["sendsOnEnter"] as? Boolean ?: false

        val fontSize = (style["fontSize"] as? Number)?.toDouble() ?: 14.0
        val lineHeight = (style["lineHeight"] as? Number)?.toDouble() ?: 1.2
        field.typeface = AppTextFieldFonts.typeface(field.context)
        // Example: a font size of 14 at density 2.0 becomes 28 px.
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontSize * density).toFloat())

        // Fixed pixel line height derived from the font size.
        TextViewCompat.setLineHeight(field, maxOf(1, floor(fontSize * lineHeight * density).toInt()))

        (style["color"] as? Number)?.let { field.setTextColor(it.toInt()) }
        (style["hintColor"] as? Number)?.let { field.setHintTextColor(it.toInt()) }
        (style["selectionColor"] as? Number)?.let { field.setHighlightColor(it.toInt()) }
        (style["caretColor"] as? Number)?.let { tintCaret(it.toInt()) }

        // Missing paddings become 0 through px.
        field.setPadding(
            px(style["paddingLeft"]),
            px(style["paddingTop"]),
            px(style["paddingRight"]),
            px(style["paddingBottom"]),
        )
        val hint = style["hint"] as? String ?: ""
        if (field.hint?.toString() != hint) field.hint = hint
        // Force a fresh height report after the style change.
        reportedHeight = -1
        scheduleHeight()
    }

    private fun px(value: Any?): Int =
        (((value as? Number)?.toDouble() ?: 0.0) * density).roundToInt()

    private fun configureInput(multiline: Boolean, enterKeyHint: String) {
        // Unchanged settings return early, leaving inputType and the IME untouched.
        if (multiline == this.multiline && enterKeyHint == this.enterKeyHint) return
        val wasConfigured = this.multiline != null
        this.multiline = multiline
        this.enterKeyHint = enterKeyHint
        field.inputType = if (multiline) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            InputType.TYPE_CLASS_TEXT
        }
        // Multiline fields suppress the IME action, so Enter reaches onKey or inserts a newline.
        // Single-line fields map the hint to an action.
        val action = if (multiline) EditorInfo.IME_FLAG_NO_ENTER_ACTION else imeAction(enterKeyHint)
        field.imeOptions = action or EditorInfo.IME_FLAG_NO_FULLSCREEN
        // Restart the IME only when an earlier configuration changed under focus.
        if (wasConfigured && field.hasFocus()) imm.restartInput(field)
    }

    /**
     * Unknown hints, including "enter", map to IME_ACTION_UNSPECIFIED.
     */
    private fun imeAction(enterKeyHint: String): Int = when (enterKeyHint) {
        "send" -> EditorInfo.IME_ACTION_SEND
        "done" -> EditorInfo.IME_ACTION_DONE
        "next" -> EditorInfo.IME_ACTION_NEXT
        "go" -> EditorInfo.IME_ACTION_GO
        "search" -> EditorInfo.IME_ACTION_SEARCH
        "previous" -> EditorInfo.IME_ACTION_PREVIOUS
        else -> EditorInfo.IME_ACTION_UNSPECIFIED
    }

    // Tints the caret and the selection handles; only possible on API 29+.
    private fun tintCaret(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            field.textCursorDrawable = GradientDrawable().apply {
                setColor(color)
                // The caret is 2 logical pixels wide and never narrower than 1 device pixel.
                setSize(maxOf(1, (2 * density).roundToInt()), 0)
            }
            // mutate() is called before tinting, so that drawable instance can be tinted for this
            // field on its own.
            field.textSelectHandle?.mutate()?.let { it.setTint(color); field.setTextSelectHandle(it) }
            field.textSelectHandleLeft?.mutate()?.let { it.setTint(color); field.setTextSelectHandleLeft(it) }
            field.textSelectHandleRight?.mutate()?.let { it.setTint(color); field.setTextSelectHandleRight(it) }
        }
    }

    /**
     * EditText subclass that exposes selection changes, which the TextWatcher does not report for
     * caret moves alone.
     */
    private class Field(context: Context) : EditText(context) {
        var onSelection: (() -> Unit)? = null

        override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            // The safe call covers calls made before onSelection is set and after dispose clears
            // it.
            onSelection?.invoke()
        }
    }
}
