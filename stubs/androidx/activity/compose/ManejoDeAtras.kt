// Stand-in for androidx.activity.compose.BackHandler (Jetpack activity-compose, Android only): while
// in the composition, an OnBackPressedCallback on the activity's OnBackPressedDispatcher, enabled as
// [enabled] says, that calls the latest [onBack].
package androidx.activity.compose

import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val alVolver = rememberUpdatedState(onBack)
    val llamada = remember {
        object : OnBackPressedCallback(enabled) {
            override fun handleOnBackPressed() = alVolver.value()
        }
    }
    SideEffect { llamada.isEnabled = enabled }
    val despachador = generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<ComponentActivity>().firstOrNull()?.onBackPressedDispatcher
        ?: error("No OnBackPressedDispatcherOwner was provided")
    DisposableEffect(despachador) {
        despachador.addCallback(llamada)
        onDispose { llamada.remove() }
    }
}
