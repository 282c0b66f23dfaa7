package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Rellenar
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CargaRejilla(
    private val e: EstadoSeccion, private val version: Int,
    private val cat: Catalogo, private val unaFila: Boolean,
    private val cab: Cabecera, private val sinPestana: Boolean,
    private val app: App,
) {
    suspend operator fun invoke() {
        //Esperar a que acabe una paginación que ya estuviera en curso.
        while (e.buscando) delay(60)
        if (e.version != version) {
            //Se recarga la misma cantidad de obras que ya se veía.
            val vistas = e.obras.size
            e.version = version
            e.porDetras.clear(); e.lista = null; e.hayMas = true
            if (vistas == 0 || e.buscando) e.obras.clear()
            else { e.buscando = true; try { withContext(NonCancellable) {
                cargarPagina(vistas) } } finally { e.buscando = false } }
        }
        //Panel "de una fila" -> 15 de entrada. Si se llega desde una fila,
        //se piden las que faltan hasta esa posición y 15 más.
        val llegada = DesdeLaFila.tomar("cat:" + cat.id)
        val objetivo = when {
            // For example, arriving from position 30 asks for up to 45 works.
            llegada > 0 -> llegada + 15
            unaFila -> 15
            else -> 20
        }
        // Fetches only when the grid is empty or was entered from a row, and then only the
        // shortfall.
        if (!e.buscando && e.obras.size < objetivo && (e.obras.isEmpty() || llegada > 0))
            traerDeSeccion(cat, e, objetivo - e.obras.size)
        if (cab.obra == null)
            // The header takes the first work Parental allows, unless one is already set.
            e.obras.firstOrNull { Parental.permitida(it) }?.let { cab.obra = it }
        //Esperar dos fotogramas antes de decidir quién recibe el foco.
        if (!sinPestana) return
        withFrameNanos { }
        withFrameNanos { }
        val f = app.nav.foco
        //Con un overlay encima, o con el foco fuera de la barra, no se toca el foco.
        if (app.nav.motor.encima || (f != null && app.barraGrupo?.contiene(f) != true)) return
        if (app.focoAlVolver != null) return //ya hay un foco que restaurar.
        val dest = e.obras.firstOrNull()?.let { app.nav.buscar(it.titulo) }
            ?: app.nav.buscar("Personalizar catálogos")
        dest?.let { app.nav.enfocar(it) }
    }

    private suspend fun cargarPagina(habia: Int) {
        //Filtro de relleno vigente; null si no hay relleno.
        val casilla = Rellenar.filtroDeAhora()
        val fuente = withContext(Dispatchers.Default) {
            Rellenar.si(Catalogos.fuente(cat), casilla) }
        e.conRelleno = casilla != null
        val lote = withContext(Dispatchers.Default) {
            Rellenar.juntar(fuente, habia, casilla != null) }
        // Buffers 5 more only while the source reports more.
        if (fuente.hayMas) e.porDetras.addAll(
            withContext(Dispatchers.Default) { fuente.mas(5) })
        // State is replaced only after all background work, so the grid is never left
        // half-reloaded.
        e.lista = fuente; e.obras.clear(); e.obras += lote
        e.hayMas = e.porDetras.isNotEmpty() || fuente.hayMas
    }
}
