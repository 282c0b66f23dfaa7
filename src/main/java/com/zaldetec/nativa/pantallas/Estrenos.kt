package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.addons.app.estrenos.Paises
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import java.time.LocalDate
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.ZIndexModifierKt
import androidx.compose.ui.node.ComposeUiNode
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.nav.NavComposeKt
import com.zaldetec.nativa.ui.CristalKt
import com.zaldetec.nativa.ui.FormaKt
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.PiezasKt
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.zaldetec.nativa.ui.tarjetaDeCristal
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.app.estrenos.FuenteTmdb
import com.zaldetec.nativa.addons.app.estrenos.Plataformas
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Nota
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import com.zaldetec.nativa.addons.app.estrenos.AddonEstrenos
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.rebote
import java.util.TreeMap
import androidx.compose.foundation.clickable
import com.zaldetec.nativa.ui.LocalApp
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.correDeLado

/**
 * Visible only inside this file, so changing it affects nothing elsewhere.
 */
private const val POR_DIA = 12

@Composable
private fun CabeceraEstrenos(
    app: App, filtros: FiltrosEstrenos, hoy: LocalDate, hasta: LocalDate,
    cantidad: Int,
) {
    val m = LocalMedidas.current
    // Phones get their own header and return here, so the rest of this function lays out the
    // header for TV and larger screens.
    if (m.movil) { CabeceraMovil(app, filtros, hoy, hasta, cantidad); return }
    val margen = m.margen
    // TV uses a slightly smaller top margin than other screens.
    val padSup = if (m.tv) 14.dp else 18.dp
    Column(
        Modifier.padding(start = margen, end = margen, top = padSup),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Título + acciones globales.
        NavFila(clave = "título estrenos", espacio = if (m.movil) 10.dp else 16.dp) {
            Texto("Calendario", fontSize = if (m.movil) 24f else 26f,
                 color = Piel.TEXTO, fontWeight = FontWeight.Bold)
            Boton("Filtros", onClick = { abrirFiltros(app) }, icono = Icons.Default.FilterList,
                  estilo = Estilo.CONTORNO, compacto = true)
            Boton("Actualizar", onClick = { Estrenos.actualizar(); app.avisar("Actualizando…") },
                  icono = Icons.Default.Refresh, estilo = Estilo.ICONO)
            Boton("Ajustes del addon", onClick = { abrirAjustes(app, "addons", "addon:app:estrenos: rueda") },
                  icono = Icons.Default.Settings, estilo = Estilo.ICONO)
        }
        // Resumen del estado actual.
        val nFiltros = filtros.plataformas.size + filtros.generos.size
        // Null entries are dropped before joining, e.g. "País · rango · 3 estrenos · 2 filtros";
        // the filter count covers only platforms and genres, and that part is left out when the
        // count is zero.
        Texto(
            listOfNotNull(
                Paises.nombre(filtros.paisEfectivo),
                rangoTexto(hoy, hasta),
                if (cantidad == 1) "1 estreno" else "$cantidad estrenos",
                if (nFiltros > 0) if (nFiltros == 1) "1 filtro" else "$nFiltros filtros" else null,
            ).joinToString(" · "), fontSize = 13f, color = Piel.TENUE, maxLines = 2,
        )
        // Barra de fechas dentro de una caja.
        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            CajaChips("Fechas", Modifier.fillMaxWidth()) {
                NavFilaPartida(Modifier.weight(1f), "fechas", 8) {
                    for ((valor, texto) in FiltrosEstrenos.RANGOS) {
                        // Each chip writes a copy of the filters with its own range, and the one
                        // equal to the current range shows as chosen.
                        Chip(texto, filtros.rango == valor, { Estrenos.poner(filtros.copy(rango = valor)) })
                    }
                }
            }
        }
        // Tipo + Disponibilidad
        NavFilaPartida(Modifier.padding(top = 4.dp), "tipo y disponibilidad", 12) {
            CajaChips("Tipo") {
                NavFila(clave = "tipo", espacio = 8.dp) {
                    for ((valor, texto) in listOf("todo" to "Todo", "pelicula" to "Películas", "serie" to "Series")) {
                        Chip(texto, filtros.tipo == valor, { Estrenos.poner(filtros.copy(tipo = valor)) })
                    }
                }
            }
            CajaChips("Disponibilidad") {
                NavFila(clave = "disponibilidad", espacio = 8.dp) {
                    val disp = listOf(
                        "todo" to "Todo",
                        "español" to "Con subtítulos en español",
                        "4k" to "4K disponible",
                        "canónicas" to "Fuentes canónicas compatibles",
                    )
                    // These keys must match the values in disp, or a set flag would never show its
                    // chip as chosen.
                    val marcados = buildSet {
                        if (filtros.conSubtituloEspanol) add("español")
                        if (filtros.conCuatroK) add("4k")
                        if (filtros.conCanonicasCompatibles) add("canónicas")
                    }
                    for ((valor, texto) in disp) {
                        val elegido = if (valor == "todo") marcados.isEmpty() else valor in marcados
                        Chip(texto, elegido, {
                            Estrenos.poner(when (valor) {
                                "español" -> filtros.copy(conSubtituloEspanol = !filtros.conSubtituloEspanol)
                                "4k" -> filtros.copy(conCuatroK = !filtros.conCuatroK)
                                "canónicas" -> filtros.copy(conCanonicasCompatibles = !filtros.conCanonicasCompatibles)
                                else -> filtros.copy(conSubtituloEspanol = false, conCuatroK = false, conCanonicasCompatibles = false)
                            })
                        })
                    }
                }
            }
        }
    }
}

/** Cabecera compacta del móvil: título con acciones, resumen de la grilla
 *  y las tiras de chips de fechas y de tipo. */
@Composable
private fun CabeceraMovil(
    app: App,
    estrenos: FiltrosEstrenos,
    inicio: LocalDate,
    fin: LocalDate,
    total: Int,
) {
    val medidas = LocalMedidas.current
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = medidas.margen, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto("Calendario", 24f, Piel.TEXTO, FontWeight.Bold)
            // The weighted spacer takes the free width, pushing the actions to the right edge.
            Spacer(Modifier.weight(1f))
            NavFila(clave = "título estrenos", indice = 0) {
                Boton("Filtros", { abrirFiltros(app) }, Icons.Filled.FilterList, Estilo.CONTORNO)
                Boton("Actualizar", {
                    // The notice is shown as soon as actualizar returns, without checking any
                    // result.
                    Estrenos.actualizar()
                    app.avisar("Actualizando\u2026")
                }, Icons.Filled.Refresh, Estilo.ICONO)
                Boton("Ajustes del addon", { abrirAjustes(app, "addons", "addon:app:estrenos: rueda") },
                    Icons.Filled.Settings, Estilo.ICONO)
            }
        }
        // Only platforms and genres count as filters; tipo, rango and clases do not. Example: 2
        // platforms and 1 genre give "3 filtros".
        val filtros = estrenos.plataformas.size + estrenos.generos.size
        Box(Modifier.padding(horizontal = medidas.margen)) {
            val pais = Paises.nombre(estrenos.paisEfectivo)
            val rango = rangoTexto(inicio, fin)
            // Only exactly 1 takes the singular; 0 reads "0 estrenos".
            val conteo = if (total == 1) "1 estreno" else "$total estrenos"
            // Zero filters gives null, so listOfNotNull drops that part from the summary.
            val filtrosTexto = filtros.takeIf { it > 0 }?.let { if (it == 1) "1 filtro" else "$it filtros" }
            // País · rango · conteo · filtros activos (los vacíos no se muestran).
            Texto(
                listOfNotNull(pais, rango, conteo, filtrosTexto).joinToString(" \u00b7 "),
                13f,
                Piel.TENUE,
                lineas = 2,
            )
        }
        TiraDeChips("fechas") {
            CajaChips(null) {
                for ((valor, etiqueta) in FiltrosEstrenos.RANGOS) {
                    Chip(etiqueta, estrenos.rango == valor, {
                        // Each chip publishes a copy of the current filters with only rango
                        // replaced; the other fields are kept.
                        Estrenos.poner(estrenos.copy(rango = valor))
                    })
                }
            }
        }
        TiraDeChips("tipo y disponibilidad") {
            CajaChips(null) {
                for ((valor, etiqueta) in listOf(
                    Pair("todo", "Todo"),
                    Pair("pelicula", "Películas"),
                    Pair("serie", "Series"),
                )) {
                    // Tipo is single-choice: a chip is selected only when its value equals
                    // estrenos.tipo.
                    Chip(etiqueta, estrenos.tipo == valor, {
                        Estrenos.poner(estrenos.copy(tipo = valor))
                    })
                }
            }
            CajaChips(null) {
                // Las clases son toggles: tocar una la quita o la agrega.
                for ((valor, etiqueta) in FiltrosEstrenos.CLASES) {
                    Chip(etiqueta, valor in estrenos.clases, {
                        // Clases toggle: a selected value is removed, an unselected one added.
                        // Both branches read the state captured at this composition.
                        val nuevo = if (valor in estrenos.clases) estrenos.clases - valor
                                    else estrenos.clases + valor
                        Estrenos.poner(estrenos.copy(clases = nuevo))
                    })
                }
            }
        }
    }
}

private fun cabeceraMovilChips(estrenos: FiltrosEstrenos, scope: RowScope, composer: Composer, changed: Int) {
    val impl = composer as ComposerImpl
    val z: Int
    // 0x11 equal to 16 means the scope is unchanged and no recompose is forced. Only then may the
    // chips be skipped.
    if ((changed and 0x11) != 16) {
        z = 1
    } else {
        z = 0
    }
    if (impl.shouldExecute(changed and 1, z != 0)) {
        // One chip per class filter: the key toggles, the label is shown
        for (pair in FiltrosEstrenos.CLASES) {
            val dato = pair.first as String
            val texto = pair.second as String
            val contains = estrenos.clases.contains(dato)
            // The toggle lambda is rebuilt when the filter object or the chip key changes, so it
            // never toggles on a stale filter.
            val z1 = impl.changedInstance(estrenos) or impl.changed(dato)
            var o = impl.rememberedValue()
            if (z1 || o == Composer.Companion.Empty) {
                o = { cabeceraMovilAlternar(estrenos, dato) }
                impl.updateRememberedValue(o)
            }
            PiezasKt.Chip(
                texto, contains, o as Function0<Unit>, null, null,
                null, false, null, false, false,
                false, impl, 0, 0, 2040
            )
        }
    } else {
        impl.skipToGroupEnd()
    }
    return Unit
}

private fun cabeceraMovilAlternar(estrenos: FiltrosEstrenos, dato: String) {
    // Each tap flips one class in or out of the set. It publishes a new copy through
    // Estrenos.poner rather than changing the current filter.
    Estrenos.poner(estrenos.copy(clases = if (estrenos.clases.contains(dato)) {
        estrenos.clases - dato
    } else {
        estrenos.clases + dato
    }))
    return Unit
}

private fun cabeceraMovilRehacer(
    app: App,
    estrenos: FiltrosEstrenos,
    date: LocalDate,
    date1: LocalDate,
    i: Int,
    flags: Int,
    composer: Composer,
    unused: Int,
) {
    CabeceraMovil(
        app, estrenos, date, date1,
        i, composer, AnchoredGroupPath.updateChangedFlags(flags or 1)
    )
    return Unit
}

fun CajaChips(
    texto: String?,
    modifier: Modifier,
    contenido: Function3<RowScope, Composer, Int, Unit>,
    composer: Composer?,
    changed: Int,
    mask: Int,
) {
    val impl = composer as ComposerImpl
    impl.startRestartGroup(924724652)
    var dirty = changed
    // The changed check only runs when the caller left this field at 0. Otherwise the caller's own
    // changed/same bits are kept.
    if ((changed and 0x6) == 0) {
        dirty = (
            if (impl.changed(texto)) {
                0x4
            } else {
                0x2
            }
        ) or changed
    }
    // Bit 2 of the mask means the caller left the modifier at its default
    val useDefault = mask and 2
    var modifierUsed = modifier
    if (useDefault != 0) {
        // A defaulted modifier sets both bits (0x30). That includes the 0x10 "same" bit checked
        // below, so the default never forces a redraw.
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or (
            if (impl.changed(modifier)) {
                0x20
            } else {
                0x10
            }
        )
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (
            if (impl.changedInstance(contenido)) {
                0x100
            } else {
                0x80
            }
        )
    }
    val z: Int
    // Each parameter has a two-bit field where 0x2, 0x10 and 0x80 mean "same". If all three are
    // "same" and the force bit 0x1 is clear, the test gives 0x92 = 146 and the body may be
    // skipped.
    if ((dirty and 0x93) != 146) {
        z = 1
    } else {
        z = 0
    }
    if (impl.shouldExecute(dirty and 0x1, z != 0)) {
        if (useDefault != 0) {
            modifierUsed = Modifier
        }
        val cristal = CristalKt.grupoDeCristal(
            modifierUsed,
            RoundedCornerShapeKt.RoundedCornerShape(14.dp), true
        )
        val piel = Piel
        val borde = ImageKt.border(
            cristal, 1.dp,
            piel.BORDE, RoundedCornerShapeKt.RoundedCornerShape(14.dp)
        )
        // The padding is asymmetric: 12 at the start, 8 at the end and 6 above and below.
        val padding = OffsetKt.padding(borde, 12.dp, 6.dp, 8.dp, 6.dp)
        val rowMeasurePolicy = RowKt.rowMeasurePolicy(
            Arrangement.spacedBy(10.dp),
            Alignment.Companion.CenterVertically, impl, 0x36
        )
        val hashCode = impl.compositeKeyHashCode.hashCode()
        val map = impl.currentCompositionLocalScope()
        val materializeModifier = ZIndexModifierKt.materializeModifier(impl, padding)
        val constructor = ComposeUiNode.Companion.Constructor
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        AnchoredGroupPath.set_impl(
            impl, rowMeasurePolicy,
            ComposeUiNode.Companion.SetMeasurePolicy
        )
        AnchoredGroupPath.set_impl(impl, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
        val composeUiNodeCompanion = ComposeUiNode.Companion
        val setCompositeKeyHash = composeUiNodeCompanion.SetCompositeKeyHash
        // The composite key hash is written only on insertion or when it differs from the
        // remembered one. This avoids redundant node updates.
        if (impl.inserting || impl.rememberedValue() != hashCode) {
            impl.updateRememberedValue(hashCode)
            impl.apply(hashCode, setCompositeKeyHash)
        }
        AnchoredGroupPath.set_impl(impl, materializeModifier, ComposeUiNode.Companion.SetModifier)
        // Separate replace groups keep the label's slots apart. Switching texto between null and a
        // value then replaces the group instead of misreading old slots.
        if (texto != null) {
            impl.startReplaceGroup(-1873978365)
            PiezasKt.Texto(
                texto, 12.0f, piel.TENUE, FontWeight.Companion.SemiBold,
                null, 0, false, null, false, null, false, false, false, 0, false,
                impl, dirty and 0xe or 0xc30, 0, 32752
            )
        } else {
            impl.startReplaceGroup(2036261842)
        }
        impl.end(false)
        // Shifting by 3 moves contenido's bits from 0x180 down to 0x30 (e.g. 0x100 becomes 0x20).
        // The 0x6 marks the RowScope argument as unchanged.
        contenido(RowScopeInstance, impl, dirty shr 0x3 and 0x70 or 0x6)
        impl.end(true)
    } else {
        impl.skipToGroupEnd()
    }
    val impl2 = impl.endRestartGroup()
    if (impl2 != null) {
        // Restarting reuses the resolved modifier with the original mask, so the default is
        // applied again consistently. The restart functions OR in 0x1 to force the body to run.
        impl2.block = { c: Composer, f: Int ->
            cajaChipsRehacer(
                texto, modifierUsed, contenido, c, changed,
                mask, f
            )
        }
    }
}

private fun cajaChipsRehacer(
    texto: String?,
    modifier: Modifier,
    contenido: Function3<RowScope, Composer, Int, Unit>,
    composer: Composer,
    changed: Int,
    mask: Int,
    unused: Int,
) {
    CajaChips(
        texto, modifier, contenido,
        composer, AnchoredGroupPath.updateChangedFlags(changed or 1), mask
    )
    return Unit
}

private fun CartelEstreno(
    app: App,
    estreno: Estreno,
    composer: Composer,
    changed: Int,
) {
    val impl = composer as ComposerImpl
    impl.startRestartGroup(1086702698)
    var dirty = changed
    if ((changed and 0x6) == 0) {
        dirty = dirty or (
            if (impl.changedInstance(app)) {
                0x4
            } else {
                0x2
            }
        )
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (
            if (impl.changedInstance(estreno)) {
                0x20
            } else {
                0x10
            }
        )
    }
    val z: Int
    if ((dirty and 0x13) != 18) {
        z = 1
    } else {
        z = 0
    }
    if (impl.shouldExecute(dirty and 0x1, z != 0)) {
        val s = Estrenos.debajo(estreno)
        if (estreno.tmdb != null) {
            // Entries with TMDB data use the shared poster, with the date mode set to SuFecha.
            impl.startReplaceGroup(-1503282150)
            AnchoredGroupPath.CompositionLocalProvider(
                Nuevos.localModo
                    .defaultProvidedValue(Nuevos.Modo.SuFecha),
                Expect_jvmKt.rememberComposableLambda(
                    844623877, true,
                    { c: Composer, f: Int -> cartelEstrenoCartel(estreno, s, app, c, f) }, impl
                ), impl, 0x38
            )
            impl.end(false)
        } else {
            impl.startReplaceGroup(-1502699784)
            impl.end(false)
            val reglas = Parental.reglas()
            // Under an age rule, entries without TMDB data are not shown
            if ((reglas?.edad) != null) {
                // An age rule hides entries without TMDB data, so this branch draws nothing. It
                // still has to close the restart group before returning, or the composer's groups
                // stay unbalanced. It also registers the B restart so a later change to the rules
                // can bring the poster back.
                val impl3 = impl.endRestartGroup()
                if (impl3 != null) {
                    impl3.block = { c: Composer, f: Int -> rehacerCartelEstrenoB(app, estreno, changed, c, f) }
                }
                return
            }
            // The record lookup is skipped when Tmdb.esLibre is set. Otherwise an effect keyed on
            // estreno.clave looks up the record once per key. A null result is ignored, and a
            // found record is stored with apuntarFicha.
            if (Tmdb.esLibre) {
                impl.startReplaceGroup(-1502276200)
            } else {
                impl.startReplaceGroup(644273379)
                val clave = estreno.clave
                val changedInstance = impl.changedInstance(estreno)
                var efecto = impl.rememberedValue()
                // The suspend block is rebuilt when the estreno instance changes. The effect only
                // restarts when clave changes, so a new instance with the same key keeps the
                // running lookup.
                if (changedInstance || efecto == Composer.Companion.Empty) {
                    val buscarFicha: suspend CoroutineScope.() -> Unit = {
                        val ficha = Estrenos.fichaSegura(estreno)
                        if (ficha != null) {
                            Estrenos.apuntarFicha(estreno, ficha)
                        }
                    }
                    efecto = buscarFicha
                    impl.updateRememberedValue(efecto)
                }
                AnchoredGroupPath.LaunchedEffect(impl, clave, efecto as suspend CoroutineScope.() -> Unit)
            }
            impl.end(false)
            val medidas = impl.consume(FormaKt.localMedidas) as Medidas
            val titulo = estreno.titulo
            // Posters without TMDB data take the same width as the others, from the current
            // Medidas.
            val size = SizeKt.width(
                Modifier.Companion,
                medidas.anchoCartel
            )
            val z2 = impl.changedInstance(app) or impl.changedInstance(estreno)
            var o = impl.rememberedValue()
            if (z2 || o == Composer.Companion.Empty) {
                o = { cartelEstrenoAbrir(app, estreno) }
                impl.updateRememberedValue(o)
            }
            NavComposeKt.Enfocable(
                titulo, size, 10.0f, false,
                false, o as Function0<Unit>, null, null,
                null, false, false, false,
                null, null, false, Expect_jvmKt.rememberComposableLambda(
                    -468723707, true,
                    { c: Composer, f: Int -> cartelEstrenoContenido(medidas, estreno, s, c, f) }, impl
                ), impl, 0x180, 0x30000, 32728
            )
        }
    } else {
        impl.skipToGroupEnd()
    }
    val impl2 = impl.endRestartGroup()
    if (impl2 != null) {
        impl2.block = { c: Composer, f: Int -> rehacerCartelEstrenoA(app, estreno, changed, c, f) }
    }
    return Unit
}

private fun cartelEstrenoCartel(
    estreno: Estreno,
    s: String,
    app: App,
    composer: Composer,
    changed: Int,
) {
    val impl = composer as ComposerImpl
    val z: Int
    if ((changed and 0x3) != 2) {
        z = 1
    } else {
        z = 0
    }
    if (impl.shouldExecute(changed and 0x1, z != 0)) {
        val obra = estreno.obra()
        // Falls back to the year when there is no caption
        val anio: String
        // An empty caption falls back to the entry's year.
        if (s.length == 0) {
            anio = estreno.anio
        } else {
            anio = s
        }
        val z2 = impl.changedInstance(app) or impl.changedInstance(estreno)
        var o = impl.rememberedValue()
        if (z2 || o == Composer.Companion.Empty) {
            o = { cartelEstrenoIrFicha(app, estreno) }
            impl.updateRememberedValue(o)
        }
        SeccionesKt.Cartel(
            obra, anio, null, null, null,
            true, false, o as Function0<Unit>, impl, 0x1b0000,
            0x1c
        )
    } else {
        impl.skipToGroupEnd()
    }
    return Unit
}

private fun cartelEstrenoIrFicha(app: App, estreno: Estreno) {
    app.ir(fichaDe(estreno, estreno.tmdb))
    return Unit
}

private fun rehacerCartelEstrenoA(
    app: App,
    estreno: Estreno,
    changed: Int,
    composer: Composer,
    flags: Int,
) {
    CartelEstreno(
        app, estreno,
        composer, AnchoredGroupPath.updateChangedFlags(changed or 1)
    )
    return Unit
}

private fun rehacerCartelEstrenoB(
    app: App,
    estreno: Estreno,
    changed: Int,
    composer: Composer,
    flags: Int,
) {
    CartelEstreno(
        app, estreno,
        composer, AnchoredGroupPath.updateChangedFlags(changed or 1)
    )
    return Unit
}

private fun cartelEstrenoAbrir(
    app: App,
    estreno: Estreno,
) {
    abrirEstreno(app, estreno)
    return Unit
}

// Poster card content of a premiere: image or placeholder, series tag,
// title, and the subtitle (falls back to the year when empty).
@Composable
private fun cartelEstreno(estreno: Estreno, m: Medidas, subtitulo: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The glass-card treatment is added only when there is no poster; with a poster, the image
        // fills the whole clipped area and would cover it anyway.
        Box(
            modifier = Modifier
                .size(m.anchoCartel, m.altoCartel)
                .clip(RoundedCornerShape(10.dp))
                .background(Piel.TARJETA)
                .then(if (estreno.cartel == null) Modifier.tarjetaDeCristal(RoundedCornerShape(10.dp)) else Modifier),
            contentAlignment = Alignment.TopStart
        ) {
            if (estreno.cartel != null) {
                // Crop fills the fixed anchoCartel × altoCartel size, so a poster with a different
                // aspect ratio loses its edges instead of leaving gaps.
                AsyncImage(
                    model = Tmdb.imagen(estreno.cartel),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Sin cartel: marcador con icono y texto
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Filled.Movie, null, Modifier.size(40.dp), tint = Piel.BORDE)
                    Texto("Sin imagen", 11f, Piel.TENUE, peso = FontWeight.Bold, alinear = TextAlign.Center)
                }
            }
            // Declared after the image or placeholder so the Box draws this tag on top of it,
            // pinned to the top-right corner with a semi-transparent dark backing.
            if (estreno.tipo == "serie") {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(5.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) { Texto("SERIE", 10f, Piel.TEXTO, peso = FontWeight.Bold) }
            }
        }
        Box(modifier = Modifier.padding(start = 5.dp, end = 4.dp)) {
            // Two lines at most keep cards in a row at similar heights.
            Texto(estreno.titulo, 13f, Piel.TEXTO, peso = FontWeight.SemiBold, maxLines = 2)
        }
        Box(modifier = Modifier.padding(start = 5.dp, end = 4.dp, bottom = 4.dp)) {
            // Only an empty string triggers the year fallback; a subtitle of just spaces is still
            // shown as-is.
            Texto(if (subtitulo.isEmpty()) estreno.anio else subtitulo, 11f, Piel.TENUE, maxLines = 2)
        }
    }
}

@Composable
private fun ContenidoFiltros(app: App) {
    // Los cambios se escriben en el singleton con `poner`.
    val f = Estrenos.filtros
    // Every change copies this snapshot `f` and hands the whole copy to `poner`, so the handlers
    // read the values shown when this was composed.
    SelectorPais(f) { Estrenos.poner(f.copy(pais = it)) }

    Texto("Disponibilidad", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(id = "disponibilidad", espacio = 8.dp) {
        for ((clase, etiq) in FiltrosEstrenos.CLASES) {
            Chip(etiq, clase in f.clases, {
                // Toggle: removes the class if present, adds it otherwise; a set keeps it from
                // repeating.
                Estrenos.poner(f.copy(clases = if (clase in f.clases) f.clases - clase else f.clases + clase))
            })
        }
    }
    Texto("Plataformas", 13f, Piel.TEXTO, FontWeight.Bold)
    // Plataformas del país, traídas de TMDB; se vacían al cambiar de país efectivo.
    var dePais by remember(f.paisEfectivo) { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Keyed on the effective country, so changing it cancels the running query and starts a new
    // one.
    LaunchedEffect(f.paisEfectivo) {
        // Si falla la consulta, la lista queda vacía.
        dePais = try {
            FuenteTmdb.plataformasDe(f.paisEfectivo)
        } catch (e: Exception) {
            emptyList()
        }
    }
    // Une las del país, las de los estrenos traídos y las elegidas, sin repetir código; como mucho 48.
    val plataformasLista = remember(dePais, Estrenos.todos, f.plataformas) {
        // Earlier sources win the name: the country's list first, then the fetched releases, and
        // chosen codes only get a Plataformas.nombre label if no one else named them. Chosen codes
        // come last, so past 48 entries some may get no chip.
        buildMap<String, String> {
            dePais.forEach { (c, nombre) -> putIfAbsent(c, nombre) }
            Estrenos.plataformasDeLoTraido(Estrenos.todos).forEach { (c, nombre) -> putIfAbsent(c, nombre) }
            f.plataformas.forEach { putIfAbsent(it, Plataformas.nombre(it)) }
        }.entries.take(48).map { it.key to it.value }
    }
    // Only shown when all three sources are empty; the «Todas» chip still appears.
    if (plataformasLista.isEmpty()) {
        Nota("Las plataformas aparecen al cargar los estrenos.", 12f)
    }
    NavFilaPartida(id = "plataformas", espacio = 8.dp) {
        // «Todas» borra las elegidas (vacío = sin filtro).
        Chip("Todas", f.plataformas.isEmpty(), { Estrenos.poner(f.copy(plataformas = emptySet())) })
        for ((codigo, nombre) in plataformasLista) {
            Chip(nombre, codigo in f.plataformas, {
                Estrenos.poner(f.copy(plataformas = if (codigo in f.plataformas) f.plataformas - codigo else f.plataformas + codigo))
            }, id = "plataforma $codigo")
        }
    }
    Texto("Géneros", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(id = "géneros", espacio = 8.dp) {
        for ((id, nombre) in FiltrosEstrenos.GENEROS) {
            Chip(nombre, id in f.generos, {
                Estrenos.poner(f.copy(generos = if (id in f.generos) f.generos - id else f.generos + id))
            })
        }
    }
    Texto("Series", 13f, Piel.TEXTO, FontWeight.Bold)
    Casilla("Todos los capítulos (no solo series nuevas y estrenos de temporada)", f.capitulos, { nuevo -> Estrenos.poner(f.copy(capitulos = nuevo)) })
    Texto("Orden de cada día", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(id = "orden", espacio = 8.dp) {
        for ((clave, etiq) in FiltrosEstrenos.ORDENES) {
            // Single choice: picking a key replaces the previous order.
            Chip(etiq, f.orden == clave, { Estrenos.poner(f.copy(orden = clave)) })
        }
    }
    NavFila(id = "botones de filtros", espacio = 12.dp) {
        // «Restablecer»: todos los filtros a su valor por defecto, salvo `fuera`.
        Boton("Restablecer", { Estrenos.poner(FiltrosEstrenos(fuera = f.fuera)) }, Icons.Filled.FilterAltOff, Estilo.CONTORNO)
    }
}

@Composable
fun PantallaEstrenos(app: App) {
    val filtros = Estrenos.filtros
    val contexto = LocalContext.current
    val medidas = LocalMedidas.current
    val (desde, hasta) = Estrenos.fechas(filtros.rango)

    // null = ver todos los días a la vez.
    var dia by remember { mutableStateOf<LocalDate?>(null) }

    // Se recarga al entrar y al cambiar cualquiera de las claves.
    LaunchedEffect(filtros.paisEfectivo, filtros.rango, "cines" in filtros.clases, filtros.fuera, Tmdb.esLibre, FuentePlayMax.disponible()) {
        // Runs before cargar on every restart of the effect, not just the first entry.
        Estrenos.iniciar(contexto)
        Estrenos.cargar(filtros)
        // El día elegido ya no entra en el rango: se vuelve a ver todos.
        if (dia != null && (dia!! < desde || dia!! > hasta)) dia = null
    }

    val todos = Estrenos.todos
    // Refiltered only when the fetched list or the filters change.
    val lista = remember(todos, filtros) { Estrenos.filtrar(todos, filtros) }
    // Estrenos agrupados por fecha, con los días en orden.
    val porDia = remember(lista) { TreeMap(lista.groupBy { it.fecha }) }

    NavColumna(Modifier.fillMaxSize(), "estrenos") {
        // On non-mobile layouts the header sits above the scrolling box and stays fixed. On mobile
        // it is drawn inside the scrolling column instead, so it scrolls away with the list.
        if (!medidas.movil) CabeceraEstrenos(app, filtros, desde, hasta, lista.size)

        Box(Modifier.weight(1f).fillMaxWidth().rebote().correVertical("estrenos"), contentAlignment = Alignment.TopStart) {
            Column(Modifier.padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (medidas.movil) CabeceraEstrenos(app, filtros, desde, hasta, lista.size)
                // The day strip appears only when the range covers more than one day.
                if (desde != hasta) TiraDeDias(desde, hasta, porDia, dia) { dia = it }

                val todosLosDias = dia == null

                // Having no active source is checked first, so its message wins over the loading
                // and empty states.
                if (AddonEstrenos.sinFuentes()) Mensaje("No hay ninguna fuente activa: actívalas en los ajustes del addon (Ajustes → Contenido → Addons → Calendario).")
                else if (lista.isEmpty() && Estrenos.cargando) {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(aEscala(34f)), color = Piel.ROSA, strokeWidth = 3.dp)
                    }
                } else if (lista.isEmpty()) Mensaje(
                    if (todos.isEmpty()) "No ha llegado nada de estas fechas. Prueba con otras o con «Actualizar»." else "No hay estrenos con estos filtros."
                )
                else if (!todosLosDias) {
                    // A selected day with no releases in the filtered list gets an empty list
                    // rather than null.
                    UnDia(app, dia!!, porDia[dia] ?: emptyList())
                } else porDia.entries.forEachIndexed { indice, (fecha, valores) ->
                    key(fecha) {
                    // The row index is passed to sitioDelAnuncio. Tapping the row narrows the view
                    // to that single day.
                    FilaDelDia(app, fecha, valores, sitioDelAnuncio(indice)) { dia = fecha }
                    }
                }

                // Aviso de que siguen llegando estrenos mientras ya hay algunos en pantalla.
                if (lista.isNotEmpty() && Estrenos.cargando) Box(Modifier.padding(start = medidas.margen), contentAlignment = Alignment.TopStart) { Texto("Llegando más…", 12f, Piel.TENUE) }

                PieDeFuentes()
            }
        }
    }
}

@Composable
private fun PieDeFuentes() {
    val t = LocalMedidas.current
    // Sources the user excluded through the filters get no attribution notes.
    val usadas = Estrenos.usadas - Estrenos.filtros.fuera
    val app = LocalApp.current
    Column(
        modifier = Modifier.padding(start = t.margen, top = 18.dp, end = t.margen),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The yellow warning appears only in free mode, which explains the reduced coverage.
        if (Tmdb.esLibre) {
            Nota(
                "Sin clave de TMDB solo se usan fuentes libres: series de TVmaze y " +
                    "algunas películas de Wikidata, con carteles de TheTVDB (no en " +
                    "todas) y sin alquiler ni compra. Con tu clave de TMDB (Ajustes → " +
                    "Cuenta → Conexiones) se ven todos los estrenos de tu país.",
                size = 12f,
                color = Piel.AMARILLO,
            )
        }
        // Notas por fuente: solo de las fuentes en uso.
        val nombres = Estrenos.FUENTES
            .filter { it.id in usadas }.map { it.nombre }
        // With no source in use, the "Fuentes:" line is left out instead of shown empty.
        if (nombres.isNotEmpty()) {
            Nota("Fuentes: " + nombres.joinToString(", "), size = 11f)
        }
        if ("tmdb" in usadas) {
            Nota("Plataformas por país: JustWatch, a través de TMDB.", size = 11f)
        }
        if ("tvmaze" in usadas) {
            Nota("Datos de series de TVmaze (CC BY-SA).", size = 11f)
        }
        if ("playmax" in usadas) {
            Nota("Este producto utiliza la API de PlayMax pero no está respaldado ni certificado por PlayMax.", size = 11f)
        }
        if ("motn" in usadas) {
            Nota("La información de dónde ver procede de Streaming Availability API by Movie of the Night.", size = 11f)
            Nota("https://www.movieofthenight.com/about/api", size = 11f)
        }
        if ("simkl" in usadas) {
            // Tapping opens the Simkl website through the app context.
            Box(modifier = Modifier.clickable { abrirWeb(app, "https://simkl.com") }) {
                Texto(Traducir.t("Calendario de series y anime de Simkl.") + "  ↗", size = 11f, color = Piel.ROSA)
            }
        }
        // Fallos de las secciones: mensajes de fuentes conocidas que no son
        // un número ni "Nada en estas fechas.".
        val fallos = Estrenos.dichas.filter { (id, mensaje) ->
            mensaje.toIntOrNull() == null && mensaje != "Nada en estas fechas." &&
                id in Estrenos.FUENTES.map { it.id }
        }
        for ((id, mensaje) in fallos) {
            // first cannot throw here, because fallos only keeps ids that appear in FUENTES.
            val nombre = Estrenos.FUENTES.first { it.id == id }.nombre
            Nota(nombre + ": " + mensaje, size = 11f, color = Piel.ROJO)
        }
    }
}

/** Selector de país; la primera opción deja el país del aparato. */
@Composable
fun SelectorPais(
    estrenos: FiltrosEstrenos,
    ancho: Float = 300f,
    alElegir: (String) -> Unit,
) {
    val paises = remember { Paises.todos() }
    // Built once per paises list, so the device country in the first label is read when the
    // selector is first composed.
    val nombres = remember(paises) {
        listOf("Automático (" + Paises.nombre(Paises.delAparato()) + ")") +
            paises.map { Paises.nombre(it) }
    }
    // Option 0 is "Automático", so a stored country sits one place later than in paises. An empty
    // country maps to 0, and a country missing from the list also lands on 0 because indexOf gives
    // -1.
    val pos = if (estrenos.pais.isEmpty()) 0 else paises.indexOf(estrenos.pais) + 1
    // This is the inverse of pos: choosing 0 stores "", and any other position stores paises[pos -
    // 1].
    Selector("País", nombres, pos, { pos -> alElegir(if (pos == 0) "" else paises[pos - 1]) }, ancho)
}

/**
 * Tira de chips con desplazamiento lateral; cada tira guarda su estado
 * con su propia clave ("chips " + s).
 */
@Composable
fun TiraDeChips(s: String, contenido: @Composable () -> Unit) {
    val t = LocalMedidas.current
    Box(modifier = Modifier.fillMaxWidth().correDeLado("chips $s")) {
        NavFila(
            Modifier.padding(horizontal = t.margen),
            s,
            espacio = 8.dp,
            alineacion = Alignment.CenterVertically,
        ) {
            contenido()
        }
    }
}
