package com.zaldetec.nativa.ui

import com.zaldetec.nativa.datos.Ajustes

object Reloj {
    // Dónde se ve el reloj: en todas las pantallas, solo en el reproductor o en ninguna.
    val OPCIONES =
        listOf(
            "no" to "No mostrar",
            "todo" to "Ver en toda la app",
            "reproductor" to "Ver solo en el reproductor",
        )
    private fun valor(): String = Ajustes.texto("reloj", "no")
    fun enPantallas(): Boolean = valor() == "todo"
    fun enReproductor(): Boolean = valor() == "todo" || valor() == "reproductor"
}
