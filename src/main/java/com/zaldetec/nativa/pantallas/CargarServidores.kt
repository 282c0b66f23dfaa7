package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import org.json.JSONObject

/** Busca los servidores cuando hay que elegir uno. */
suspend fun cargarServidores(elegirServidor: Boolean, hallados: MutableState<List<JSONObject>>) {
    // When no server choice is needed, the list keeps its last value.
    if (elegirServidor) hallados.value = Cuenta.buscarServidores()
}
