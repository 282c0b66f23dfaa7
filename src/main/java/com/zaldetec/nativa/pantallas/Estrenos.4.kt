package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ZIndexModifierKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.nav.NavComposeKt
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.CristalKt
import com.zaldetec.nativa.ui.FormaKt
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.PiezasKt
import java.time.LocalDate
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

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
