package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra
import org.json.JSONObject

/** Lo traído de una colección (o saga) [clave]: sus obras, su fuente, su título y si queda más. */
class EstadoColeccion(val clave: String) {
    val obras = mutableStateListOf<Obra>()
    var fuente: Fuente? = null
    var saga: JSONObject? = null
    var titulo by mutableStateOf("")
    var debajo by mutableStateOf("")
    var buscando by mutableStateOf(false)
    var traido by mutableStateOf(false)
    var hayMas by mutableStateOf(true)
}
