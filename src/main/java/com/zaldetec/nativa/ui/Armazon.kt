package com.zaldetec.nativa.ui

import androidx.compose.runtime.ExperimentalComposeApi
import androidx.compose.runtime.monotonicFrameClock
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.Navegador
import kotlin.coroutines.coroutineContext

/** Espera al siguiente frame. */
@OptIn(ExperimentalComposeApi::class)
private suspend fun esperarFrame() {
    coroutineContext.monotonicFrameClock.withFrameNanos { }
}

/**
 * Pone el foco inicial del armazón tras dos frames. En móvil, o si la barra no se esconde, va al foco de
 * retorno del contenido, al foco inicial o a la pestaña de la sección activa. Con la barra escondida espera
 * unos frames al foco de retorno y, si no aparece, entra en el contenido hacia abajo.
 */
suspend fun enfocarArmazon(nav: Navegador, app: App, m: Medidas, esconder: Boolean, raiz: GrupoUi) {
    // Two frames pass before any key lookup, so the lookups run after the frames already in
    // progress.
    esperarFrame(); esperarFrame()
    if (nav.motor.encima) return
    // The return focus is read once and cleared, so a later call never reuses it.
    val contFoco = app.focoAlVolver; app.focoAlVolver = null    // foco del contenido al volver a él
    val desdeBarra = app.desdeLaBarra ?: (nav.foco?.let { app.barraGrupo?.contiene(it) } == true); app.desdeLaBarra = null
    val lista = app.barraGrupo
    val keyBarra = lista?.let { barra ->
        seccionesVisibles().firstOrNull { it.vista == app.vista }
            ?.let { nav.buscar(if (m.movil && it.vista == Vista.Explorar) "Buscar" else it.rotulo, barra) }
    }
    if (m.movil || !esconder) {
        val keyCont = contFoco?.let { nav.buscar(it, raiz) } ?: app.focoInicial?.let { nav.buscar(it, raiz) }
        app.focoInicial = null
        // A content key wins over the section tab; if both are null, null is passed.
        nav.poner(raiz, keyCont ?: keyBarra)
        return
    }
    app.focoInicial = null
    if (contFoco != null) {
        // Reintenta unos frames hasta que exista el foco de retorno del contenido.
        repeat(60) {
            if (nav.motor.encima) return
            nav.buscar(contFoco, raiz)?.let { nav.poner(raiz, it); return }
            esperarFrame()
        }
    }
    // Runs for at most 900 frames. It stops once focus is inside raiz, or when an overlay is on
    // top.
    repeat(900) {
        if (nav.motor.encima) return
        if (nav.foco?.let { raiz.contiene(it) } == true) return         // ya hay foco dentro del armazón
        // Entering the content downward is only tried from the fourth frame on.
        if (it >= 3) {
            val cont = app.contenidoGrupo
            val fb = cont?.let { cg -> nav.motor.entrar(cg, Dir.ABAJO, null) }
            if (fb != null) { nav.poner(raiz, fb); return }
        }
        esperarFrame()
    }
}

/** Abre una capa tras dos frames con el foco de su arranque; si ese foco aún no existe, lo reintenta
 *  durante unos frames. */
suspend fun enfocarCapa(app: App, c: Capa, r: GrupoUi) {
    esperarFrame(); esperarFrame()
    // abierta is set with no suspension after this check, so a second call cannot open the layer
    // again.
    if (c !in app.capas || c.abierta) return
    c.abierta = true
    val enfAlg = c.foco?.let { app.nav.buscar(it, r) }
    app.nav.abrir(r, enfAlg)
    val care = c.foco ?: return
    if (enfAlg != null) return
    // The layer was opened without focus, so the focus key is retried for 40 frames.
    repeat(40) {
        esperarFrame()
        app.nav.buscar(care, r)?.let { app.nav.enfocar(it); return }
    }
}

suspend fun mirarTrailer() = TrailerRed.mirar()
