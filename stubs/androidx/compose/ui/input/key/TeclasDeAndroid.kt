// Stand-in for Compose UI's Android-only key calls. On Android a Compose Key is built from the
// android.view.KeyEvent key code (Key(nativeKeyCode)) and KeyEvent.nativeKeyEvent is the
// android.view.KeyEvent; desktop Compose keys are AWT codes, so Key(Int) maps the Android code to the
// desktop Key of the same meaning, and eventoAndroid gives back the android.view.KeyEvent that
// ComponentActivity.dispatchKeyEvent put in the desktop KeyEvent. Desktop text fields type only AWT
// KEY_TYPED events, so a key's character goes in a Tecleo, which eventoAndroid gives back as Android's
// text event (ACTION_MULTIPLE).
package androidx.compose.ui.input.key

import android.view.KeyEvent as A

private val DE_ANDROID: Map<Int, Key> by lazy {
    val letras = (0 until 26).associate { A.KEYCODE_A + it to listOf(
        Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
        Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z)[it] }
    val cifras = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
    val numPad = listOf(Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5,
        Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9)
    letras + (0..9).associate { A.KEYCODE_0 + it to cifras[it] } + (0..9).associate { A.KEYCODE_NUMPAD_0 + it to numPad[it] } + mapOf(
        A.KEYCODE_DPAD_UP to Key.DirectionUp, A.KEYCODE_DPAD_DOWN to Key.DirectionDown,
        A.KEYCODE_DPAD_LEFT to Key.DirectionLeft, A.KEYCODE_DPAD_RIGHT to Key.DirectionRight,
        A.KEYCODE_DPAD_CENTER to Key.DirectionCenter, A.KEYCODE_ENTER to Key.Enter,
        A.KEYCODE_NUMPAD_ENTER to Key.NumPadEnter, A.KEYCODE_BACK to Key.Back, A.KEYCODE_ESCAPE to Key.Escape,
        A.KEYCODE_SPACE to Key.Spacebar, A.KEYCODE_DEL to Key.Backspace, A.KEYCODE_FORWARD_DEL to Key.Delete,
        A.KEYCODE_TAB to Key.Tab, A.KEYCODE_MENU to Key.Menu, A.KEYCODE_SEARCH to Key.Search, A.KEYCODE_PASTE to Key.Paste,
        A.KEYCODE_PAGE_UP to Key.PageUp, A.KEYCODE_PAGE_DOWN to Key.PageDown,
        A.KEYCODE_MOVE_HOME to Key.MoveHome, A.KEYCODE_MOVE_END to Key.MoveEnd,
        A.KEYCODE_COMMA to Key.Comma, A.KEYCODE_PERIOD to Key.Period, A.KEYCODE_MINUS to Key.Minus,
        A.KEYCODE_SHIFT_LEFT to Key.ShiftLeft, A.KEYCODE_SHIFT_RIGHT to Key.ShiftRight,
        A.KEYCODE_CTRL_LEFT to Key.CtrlLeft, A.KEYCODE_CTRL_RIGHT to Key.CtrlRight,
        A.KEYCODE_ALT_LEFT to Key.AltLeft, A.KEYCODE_ALT_RIGHT to Key.AltRight,
        A.KEYCODE_MEDIA_PLAY_PAUSE to Key.MediaPlayPause, A.KEYCODE_MEDIA_PLAY to Key.MediaPlay,
        A.KEYCODE_MEDIA_PAUSE to Key.MediaPause, A.KEYCODE_MEDIA_STOP to Key.MediaStop,
        A.KEYCODE_MEDIA_NEXT to Key.MediaNext, A.KEYCODE_MEDIA_PREVIOUS to Key.MediaPrevious,
        A.KEYCODE_MEDIA_REWIND to Key.MediaRewind, A.KEYCODE_MEDIA_FAST_FORWARD to Key.MediaFastForward,
        A.KEYCODE_CHANNEL_UP to Key.ChannelUp, A.KEYCODE_CHANNEL_DOWN to Key.ChannelDown,
        A.KEYCODE_INFO to Key.Info, A.KEYCODE_GUIDE to Key.Guide, A.KEYCODE_SETTINGS to Key.Settings,
        A.KEYCODE_PROG_RED to Key.ProgramRed, A.KEYCODE_PROG_GREEN to Key.ProgramGreen,
        A.KEYCODE_PROG_YELLOW to Key.ProgramYellow, A.KEYCODE_PROG_BLUE to Key.ProgramBlue,
    )
}

/** The Compose Key of an Android key code; a code with no desktop twin keeps its own value. */
fun Key(nativeKeyCode: Int): Key = DE_ANDROID[nativeKeyCode] ?: Key(nativeKeyCode.toLong() shl 32)

/**
 * The android.view.KeyEvent behind a key that reached the composition through the Activity: the
 * nativeEvent of the desktop event (its class is internal to Compose, hence the reflective read).
 */
val KeyEvent.eventoAndroid: A
    get() = when (val n = nativeKeyEvent.let { it.javaClass.getMethod("getNativeEvent").invoke(it) }) {
        is Tecleo -> A(n.android.eventTime, n.keyChar.toString(), n.android.deviceId, 0)
        else -> n as A
    }

/** The AWT KEY_TYPED event that types the character of the Android key [android]. */
class Tecleo(val android: A) : java.awt.event.KeyEvent(
    java.awt.Canvas(), KEY_TYPED, android.eventTime, 0, VK_UNDEFINED, android.unicodeChar.toChar(),
)

/** The typed-character event of the Android key [e], for a text field. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
fun tecleoDe(e: A): KeyEvent = KeyEvent(Key.Unknown, KeyEventType.Unknown, e.unicodeChar, false, false, false, false, Tecleo(e))
