// Stand-in for androidx.activity.ComponentActivity (Jetpack activity, Android only): an Activity with a
// real Lifecycle, an OnBackPressedDispatcher for BackHandler and an activity-result registry. setContent
// (androidx.activity.compose) puts the composition in [escena]; keys and touches go to it.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.tecleoDe
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {

    private val registroDeVida = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registroDeVida

    // Sin ningún BackHandler activo, el Activity hace lo suyo.
    val onBackPressedDispatcher = OnBackPressedDispatcher { atrasDelActivity() }

    val activityResultRegistry: ActivityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I) {
            startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
        }
    }
    private var siguienteClave = 0

    /** La composición de setContent, sin ventana: render() da la imagen de la pantalla entera. */
    var escena: ImageComposeScene? = null

    /** La vista de la composición (LocalView), hija de android.R.id.content. */
    var vistaCompose: ViewGroup? = null

    /** El foco de la composición (LocalFocusManager), que las flechas del mando mueven. */
    var focoCompose: FocusManager? = null

    init {
        // The events go where androidx sends them: ON_CREATE/START/RESUME after the call,
        // ON_PAUSE/STOP/DESTROY before it.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(a: Activity, b: Bundle?) = registroDeVida.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            override fun onActivityPostStarted(a: Activity) = registroDeVida.handleLifecycleEvent(Lifecycle.Event.ON_START)
            override fun onActivityPostResumed(a: Activity) = registroDeVida.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            override fun onActivityPrePaused(a: Activity) = registroDeVida.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            override fun onActivityPreStopped(a: Activity) = registroDeVida.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            override fun onActivityPreDestroyed(a: Activity) = registroDeVida.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> =
        activityResultRegistry.register("activity_rq#" + siguienteClave++, contract, callback)

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    @Suppress("DEPRECATION")
    private fun atrasDelActivity() = super.onBackPressed()

    override fun onDestroy() {
        super.onDestroy()
        escena?.close()
        escena = null
    }

    // Keys go first to the composition, as to the focused ComposeView; what it leaves goes on to
    // the Activity (BACK ends in onBackPressed).
    @OptIn(InternalComposeUiApi::class)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val tipo = when (event.action) {
            KeyEvent.ACTION_DOWN -> KeyEventType.KeyDown
            KeyEvent.ACTION_UP -> KeyEventType.KeyUp
            else -> KeyEventType.Unknown
        }
        val tomada = escena?.sendKeyEvent(
            androidx.compose.ui.input.key.KeyEvent(
                Key(event.keyCode), tipo, event.unicodeChar,
                event.isCtrlPressed, event.isMetaPressed, event.isAltPressed, event.isShiftPressed, event,
            )
        ) == true
        // A character key that nothing took types into the focused field, as in Android's views.
        if (!tomada && tipo == KeyEventType.KeyDown && event.unicodeChar != 0 && !event.isCtrlPressed && !event.isMetaPressed &&
            escena?.sendKeyEvent(tecleoDe(event)) == true) return true
        // An arrow that nothing took moves the focus among the composition's focusables, as Android's ComposeView does.
        val direccion = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
            KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
            KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
            else -> null
        }
        if (!tomada && tipo == KeyEventType.KeyDown && direccion != null && focoCompose?.moveFocus(direccion) == true) return true
        return tomada || super.dispatchKeyEvent(event)
    }

    // Touches: the composition covers the whole window.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val escena = escena ?: return super.dispatchTouchEvent(ev)
        val tipo = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) onUserInteraction()
        escena.sendPointerEvent(tipo, Offset(ev.x, ev.y), timeMillis = ev.eventTime, type = PointerType.Touch, nativeEvent = ev)
        return true
    }
}
