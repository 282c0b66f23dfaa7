package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zaldetec.nativa.catalogo.Obra

/** Estado de una tira de obras: todas las encontradas sin repetir
 *  clave, cuántas se muestran (15 al empezar) y si se está llenando. */
internal class Tira {
    val todas = ArrayList<Obra>()
    private val claves = HashSet<String>()
    var encontradas by mutableIntStateOf(0); private set
    var mirados = 0
    val listas = mutableStateListOf<Obra>()
    /**
     * Starts by showing 15.
     */
    var cuantos by mutableIntStateOf(15)
    var llenando by mutableStateOf(false)
    /**
     * Only the first Obra for each clave is kept. Duplicates leave both todas and encontradas
     * unchanged.
     */
    fun poner(o: Obra) { if (claves.add(o.clave)) { todas += o; encontradas = todas.size } }
}
