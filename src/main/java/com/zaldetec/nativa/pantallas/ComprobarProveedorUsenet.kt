package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.ConexionUsenet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Comprueba el proveedor en una corrutina y deja el resultado en [dice]. */
internal suspend fun comprobarProveedorUsenet(p: ConexionUsenet.Proveedor, dice: MutableState<InfoTexto?>) {
    // La comprobación va en el hilo de IO; null = sin fallo.
    val fallo = withContext(Dispatchers.IO) { ConexionUsenet.probarProveedor(p) }
    // Runs back on the caller's context after IO; a null result from probarProveedor counts as
    // success.
    dice.value = if (fallo == null) bien() else mal(fallo)
}
