package com.zaldetec.nativa.addons.app.estrenos

import androidx.compose.runtime.Composable
import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.pantallas.AjustesEstrenos
import com.zaldetec.nativa.pantallas.PantallaEstrenos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.IconosPropios

/**
 * El addon del calendario de estrenos: su pantalla, sus ajustes y el estado de sus fuentes.
 * Lo demás del contrato lo deja en lo que trae `AddonDeLaApp` de serie.
 */
object AddonEstrenos : AddonDeLaApp {

    override val id = "estrenos"
    override val nombre = "Calendario"
    override val descripcion = "Calendario de estrenos en plataformas, alquiler y compra digital de tu país."
    override val icono = IconosPropios.calendario
    override val seccion = "Calendario"

    /**
     * Returns the status text with its level: "error" with no active source, "aviso" without a
     * TMDB key, otherwise "bien".
     */
    override fun estado(): Pair<String, String> {
        // Solo cuentan las fuentes no apagadas en los filtros y que estén disponibles.
        val f = Estrenos.filtros
        // Names keep the order of FUENTES in the joined list.
        val activos = Estrenos.FUENTES.filter { it.id !in f.fuera && it.disponible() }.map { it.nombre }
        // Checked before the country lookup, so with no active source the message names neither
        // country nor sources.
        if (activos.isEmpty()) return "Sin fuentes: activa al menos una en sus ajustes." to "error"
        val lugar = Paises.nombre(f.paisEfectivo)
        // Sin clave de TMDB solo quedan las fuentes libres: se avisa en el estado.
        if (Tmdb.esLibre) {
            return "$lugar · ${activos.joinToString(", ")} · sin clave de TMDB: solo fuentes libres" to "aviso"
        }
        return "$lugar · ${activos.joinToString(", ")}" to "bien"
    }

    @Composable
    override fun Ajustes(app: App, escala: Float) = AjustesEstrenos(app, escala)

    @Composable
    override fun Pantalla(app: App) = PantallaEstrenos(app)

    /** ¿No queda ninguna fuente activa y disponible? */
    fun sinFuentes(): Boolean = Estrenos.FUENTES.isEmpty() ||
        Estrenos.FUENTES.all { it.id in Estrenos.filtros.fuera || !it.disponible() }

}
