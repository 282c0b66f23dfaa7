// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult and
// ManagedActivityResultLauncher (Jetpack activity-compose, Android only): registers the contract with
// the activity's ActivityResultRegistry for as long as the caller stays in the composition.
package androidx.activity.compose

import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.util.UUID

class ManagedActivityResultLauncher<I, O> internal constructor() : ActivityResultLauncher<I>() {
    internal var lanzador: ActivityResultLauncher<I>? = null

    override fun launch(input: I) {
        (lanzador ?: error("Launcher has not been initialized")).launch(input)
    }

    override fun unregister(): Unit =
        throw UnsupportedOperationException("Registration is automatically handled by rememberLauncherForActivityResult")
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val alResultado = rememberUpdatedState(onResult)
    val clave = rememberSaveable { UUID.randomUUID().toString() }
    // Unlike androidx, which takes the registry from LocalActivityResultRegistryOwner (which a
    // provider can set), this stub only walks LocalContext's wrappers to a ComponentActivity.
    val registro = generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<ComponentActivity>().firstOrNull()?.activityResultRegistry
        ?: error("No ActivityResultRegistryOwner was provided")
    val lanzador = remember { ManagedActivityResultLauncher<I, O>() }
    DisposableEffect(registro, clave, contract) {
        lanzador.lanzador = registro.register(clave, contract) { alResultado.value(it) }
        onDispose { lanzador.lanzador?.unregister() }
    }
    return lanzador
}
