package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay

private fun opcionesDelCanal(
    canal: FilaCanal,
    fuente: String,
    es: Int,
    totalPos: Int,
    lista: MiLista?,
    soloFav: Boolean,
    bloqueado: Boolean,
    grupoBloqueado: Boolean,
    app: App,
    planes: Planes,
) {
    // Null rows are filtered out. Up is disabled at position 0 and down at the last position: with
    // totalPos 5, down is off at es 4.
    val filas = listOf(
        if (soloFav) Fila("Subir en favoritos", "subir_fav", enabled = es > 0) else null,
        if (soloFav) Fila("Bajar en favoritos", "bajar_fav", enabled = es < totalPos - 1) else null,
        if (soloFav) Fila("Mover a otra posición…", "mover") else null,
        Fila("Quitar de «Recientes»", "quitar_nav"),
        Fila("Buscar en esta fuente", "buscar"),
        Fila("Añadir a una lista…", "lista"),
        Fila("Mis listas…", "listas"),
        if (lista != null) Fila("Subir en esta lista", "lista_subir", enabled = es > 0) else null,
        if (lista != null) Fila("Bajar en esta lista", "lista_bajar", enabled = es < totalPos - 1) else null,
        if (lista != null) Fila("Mover a otra posición…", "lista_mover") else null,
        if (lista != null) Fila("Quitar de esta lista", "lista_quitar") else null,
        Fila(if (bloqueado) "Desbloquear" else "Bloquear", "bloq_canal"),
        Fila(if (grupoBloqueado) "Quitar el bloqueo al grupo" else "Bloquear grupo", "bloq_grupo"),
    ).filterNotNull()
    // Focus moves to es ± 1 only when the move reports success.
    menuEn(TvMenu(canal.nombre, filas, onElegir = { accion ->
        when (accion) {
            "subir_fav" -> if (Canales.moverFavorito(fuente, -1)) EstadoTv.irA = es - 1
            "bajar_fav" -> if (Canales.moverFavorito(fuente, 1)) EstadoTv.irA = es + 1
            "mover", "lista_mover" -> EstadoTv.moviendo = fuente
            "quitar_nav" -> Canales.quitarReciente(fuente)
            "buscar" -> {
                // The ids are fetched again under the current search. If the channel is not in
                // that list (pos -1), nothing opens.
                val ls = Canales.ids(fuente, EstadoTv.buscado)
                val pos = ls.indexOf(canal.id)
                if (pos >= 0) abrirCanal(app, ls, pos, fuente, nombreDe(fuente, Canales.grupos()))
            }
            "lista" -> anadirALista(app, canal)
            "listas" -> planes.avisar(app, Planes.Que.MIS_LISTAS)
            "lista_subir" -> if (lista != null && MisListas.mover(lista.id, fuente, -1)) EstadoTv.irA = es - 1
            "lista_bajar" -> if (lista != null && MisListas.mover(lista.id, fuente, 1)) EstadoTv.irA = es + 1
            "lista_quitar" -> if (lista != null) {
                MisListas.quitar(lista.id, fuente)
                app.avisar("${tal(canal.nombre)}: fuera de la lista.")
            }
            "bloq_canal", "bloq_grupo" -> conPin(app) {
                // Both lock actions share one PIN prompt, and the branch is chosen only after it
                // is passed.
                if (accion == "bloq_grupo") {
                    Canales.bloquearGrupo(canal.fuente, fuente, !grupoBloqueado)
                    Canales.olvidar()
                    // The message reads the state from before the toggle, so an unlocked group
                    // reports "Grupo bloqueado." after being locked.
                    app.avisar(if (grupoBloqueado) "Grupo desbloqueado." else "Grupo bloqueado.")
                } else {
                    Canales.bloquearCanal(canal, !bloqueado)
                    Canales.olvidar()
                    app.avisar(tal(canal.nombre) + if (bloqueado) ": desbloqueado." else ": bloqueado.")
                }
            }
        }
    }))
}

/** Un reloj que se actualiza solo cada 30 s. */
@Composable
private fun produceReloj(): State<Long> = produceState(System.currentTimeMillis() / 1000) {
    // Whole seconds, refreshed every 30 s, so the value can lag by up to 30 s. The loop stops when
    // the composable leaves composition.
    while (true) { delay(30_000L); value = System.currentTimeMillis() / 1000 }
}

/** El nombre de la fuente vista, o «Todas las fuentes» si no hay ninguna. */
fun rotuloFuente(): String =
    Canales.fuenteVista()?.let { Tv.de(it)?.nombre } ?: "Todas las fuentes"

/** ¿Hay más de una fuente con canales? */
fun variasFuentes(): Boolean = Tv.fuentesDeCanales().size > 1
