package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Obra

/** El estado de «Explorar»: filtros, resultados y búsqueda en curso; dura lo que la app. */
object EstadoExplorar {
    // Los filtros que se editan y los de los resultados que se ven (null = sin buscar aún).
    var f by mutableStateOf(FiltrosExplorar())
    var buscado by mutableStateOf<FiltrosExplorar?>(null)
    var fuente by mutableStateOf<Descubridor?>(null)
    // Cada búsqueda toma un turno: lo que llega de una anterior no se mezcla.
    var turno by mutableIntStateOf(0)
    var buscando by mutableStateOf(false)
    var cargando by mutableStateOf(false)
    val obras = mutableStateListOf<Obra>()
    var cuenta by mutableStateOf("")
    // Panel de filtros y géneros desplegados.
    var abiertos by mutableStateOf(true)
    var generosAbiertos by mutableStateOf(false)
    // Lo escrito en «Persona» y las personas sugeridas (id, nombre).
    var persona by mutableStateOf("")
    var sugeridas by mutableStateOf<List<Pair<String, String>>>(emptyList())

    fun poner(f: FiltrosExplorar) = poner(this, f)

    /** La búsqueda del turno [mio] con los filtros de ahora: la primera tanda y el recuento. */
    suspend fun buscarEnContexto(mio: Int) {
        // The list is emptied before the first page arrives, so old and new results never mix.
        cuenta = "Buscando..."; obras.clear()
        val fuente = Descubridor(f).also { this.fuente = it }
        // Stores the filters these results belong to. hayPendiente compares it with the
        // filters being edited.
        buscado = f
        val tanda = fuente.mas(15)
        if (turno != mio) return
        obras += tanda
        // The count uses the singular only for exactly one result. Zero also takes the
        // plural.
        cuenta = if (fuente.total == 1) "1 resultado" else "${conMiles(fuente.total)} resultados"
    }

    /** La tanda siguiente de los resultados de ahora. */
    suspend fun cargarMas() {
        if (cargando) return
        cargando = true
        // The finally clears the flag even if loading fails or is cancelled, so the button can
        // be used again.
        try { cargarMasObras(this, turno) } finally { cargando = false }
    }
}
