// Stand-in for androidx.activity.compose.setContent (Jetpack activity-compose, Android only): instead of
// a ComposeView in the window, the composition lives in a headless ImageComposeScene the size of the
// window (display metrics and density), kept in ComponentActivity.escena so that it can be rendered and
// sent keys and touches; its clipboard is Android's. A FrameLayout stands as the content view (LocalView, host of AndroidView).
// Effects run on Android's main looper (Dispatchers.Main from kotlinx-coroutines-android).
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.PortapapelesDeAndroid
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val actividad = this
    val vista = vistaCompose ?: FrameLayout(actividad).also { vistaCompose = it; setContentView(it) }
    val conLocales: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalContext provides actividad,
            LocalView provides vista,
            LocalConfiguration provides actividad.resources.configuration,
            LocalLifecycleOwner provides actividad,
            LocalClipboard provides PortapapelesDeAndroid(actividad.getSystemService(android.content.ClipboardManager::class.java)!!),
        ) { content() }
    }
    escena?.let { it.setContent(conLocales); return }
    val m = resources.displayMetrics
    escena = ImageComposeScene(
        width = m.widthPixels,
        height = m.heightPixels,
        density = Density(m.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
        content = conLocales,
    )
}
