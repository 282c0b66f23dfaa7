/*
 * Holds the arguments for a row-based section (title, Medidas, App, text, rows of Logo lists,
 * FilasArriba and Cabecera) and replays them as a Composer callback. Kind 0 calls filasContent and
 * any other value calls filasRestart, each with the same captured values plus the composer and
 * flags given at call time.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.Medidas

public class SeccionesFilasLambda(
    private val title: String,
    private val medidas: Medidas,
    private val app: App,
    private val text: String,
    private val rows: List<List<Logo>>,
    private val arriba: FilasArriba,
    private val cabecera: Cabecera,
    private val kind: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int): Unit {
        when (kind) {
            0 -> filasContent(title, medidas, app, text, rows, arriba, cabecera, composer, flags)
            else -> filasRestart(title, medidas, app, text, rows, arriba, cabecera, composer, flags)
        }
    }
}
