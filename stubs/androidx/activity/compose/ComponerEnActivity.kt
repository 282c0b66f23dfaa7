// Stand-in for androidx.activity.compose.setContent (Jetpack activity-compose, Android only): instead of
// a ComposeView in the window, the composition lives in a headless ImageComposeScene the size of the
// window (display metrics and density), kept in ComponentActivity.escena so that it can be rendered and
// sent keys and touches; its clipboard is Android's. A FrameLayout stands as the content view (LocalView, host of AndroidView).
// Effects run on Android's main looper (Dispatchers.Main from kotlinx-coroutines-android), and so does the work
// desktop Compose hands to the AWT event thread (the UI thread of a desktop window).
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.PortapapelesDeAndroid
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent

/**
 * Desktop Compose posts part of its own UI work to the AWT event thread (skiko's MainUIDispatcher: the delayed rect
 * callbacks of RectManager, which also compact its list of layout rects). Here the UI thread is Android's main looper:
 * what is posted to the AWT thread runs there, never on a second thread beside the composition.
 */
private class ColaEnElHiloPrincipal : EventQueue() {
    override fun dispatchEvent(event: AWTEvent) {
        if (event.javaClass == InvocationEvent::class.java) Handler(Looper.getMainLooper()).post { (event as InvocationEvent).dispatch() }
        else super.dispatchEvent(event)
    }
}

private val colaPuesta by lazy { Toolkit.getDefaultToolkit().systemEventQueue.push(ColaEnElHiloPrincipal()) }

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val actividad = this
    val vista = vistaCompose ?: FrameLayout(actividad).also { vistaCompose = it; setContentView(it) }
    val conLocales: @Composable () -> Unit = {
        actividad.focoCompose = LocalFocusManager.current
        CompositionLocalProvider(
            LocalContext provides actividad,
            LocalView provides vista,
            LocalConfiguration provides actividad.resources.configuration,
            LocalLifecycleOwner provides actividad,
            LocalClipboard provides PortapapelesDeAndroid(actividad.getSystemService(android.content.ClipboardManager::class.java)!!),
        ) { content() }
    }
    escena?.let { it.setContent(conLocales); return }
    colaPuesta
    val m = resources.displayMetrics
    escena = ImageComposeScene(
        width = m.widthPixels,
        height = m.heightPixels,
        density = Density(m.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
        content = conLocales,
    )
}
