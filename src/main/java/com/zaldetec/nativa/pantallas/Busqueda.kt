/*
 * Keeps the search screen's shared state in one singleton, mostly as Compose snapshot state so
 * readers recompose on change. The search that uses BuscarConIa writes what it understood back
 * here, but only for the newest request.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.Obra

internal object Busqueda {
    var texto by mutableStateOf("")
    var hallado by mutableStateOf<Hallado?>(null)
    var buscando by mutableStateOf(false)
    var buscado by mutableStateOf("")
    /**
     * pedido is a plain counter, not Compose state, so changing it triggers no recomposition;
     * buscarEntendido compares against it to drop late updates.
     */
    var pedido = 0
    var entendido by mutableStateOf("")
    var conIa by mutableStateOf(false)
    var falloIa by mutableStateOf("")
    var avisoIa by mutableStateOf(false)
    var enlace by mutableStateOf<EnlaceSuelto?>(null)
    var abiertoAlPegar: String? = null
    var avisado = false
    var mostrado by mutableIntStateOf(0)
    val filas = mutableStateMapOf<String, FilaDeAddon>()
    var orden by mutableStateOf<List<String>>(emptyList())
}

/**
 * Wraps ia.buscar's result in a one-element list; for example, n=3 keeps updating entendido only
 * until pedido moves to 4.
 */
internal suspend fun buscarEntendido(ia: BuscarConIa, t: String, n: Int): List<Any?> =
    listOf(
        ia.buscar(t) { s ->
            // solo se anota si sigue siendo el último pedido
            if (n == Busqueda.pedido) Busqueda.entendido = s
        },
    )
