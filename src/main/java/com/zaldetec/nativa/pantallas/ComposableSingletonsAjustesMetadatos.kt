/*
 * Builds the settings list of search sources, in the order returned by
 * Proveedores.fuentesBusqueda. Each source gets one row: a weighted NavFila with up and down
 * buttons and an on/off checkbox, followed by a type label when the source has a cat. The buttons
 * and the checkbox write straight to Proveedores and then set the shared cambiado flag. An intro
 * note comes first. A closing note appears when the list has no source with a cat.
 */
package com.zaldetec.nativa.pantallas

import androidx.activity.compose.BackHandlerKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ZIndexModifierKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.IntSizeKt

import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.nav.NavComposeKt
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.PiezasKt

internal object ComposableSingletonsAjustesMetadatos {

    // Lista de fuentes de búsqueda: una fila por fuente con subir, bajar y activar.
    internal var contenidoFuentes: Function2<Composer, Int, Any?> =
        ComposableLambdaImpl(1177477106, { composer: Composer, i: Int ->
            val z = (i and 3) != 2
            val i1 = i and 1
            val impl = composer as ComposerImpl
            // The body runs only when shouldExecute allows it, based on the low bits of i.
            // Otherwise skipToGroupEnd keeps what was composed last time.
            if (impl.shouldExecute(i1, z)) {
                PiezasKt.Nota_cf5BqRc("Resultados de búsqueda: una fila por fuente, en este orden. Los addons con búsqueda aparecen aquí; actívalos para incluir sus resultados.", 0.0f, 0L, null, impl, 6, 14)
                // The list is read once per composition. Its size also decides whether the last
                // row's Bajar button is enabled.
                val fuentesBusqueda = Proveedores.fuentesBusqueda()
                // This replace group wraps the whole loop and is closed by the end(false) after
                // it.
                impl.startReplaceGroup(1979108684)
                fuentesBusqueda.forEachIndexed { i2, fuente ->
                    val then = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    // f is both the spacing between the row's children and the value passed to
                    // NavFila.
                    val f = 8f
                    val rowMeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(f), Alignment.CenterVertically, impl, 54)
                    // o is the current composite key hash. It is written to the node only when it
                    // differs from the remembered value.
                    val o = impl.compositeKeyHashCode.hashCode()
                    val currentCompositionLocalScope = impl.currentCompositionLocalScope()
                    val materializeModifier = ZIndexModifierKt.materializeModifier(impl, then)
                    val o2 = ComposeUiNode.Companion.Constructor
                    // Opens the row node, creating it on first insertion and reusing it
                    // afterwards. It must be matched by the end(true) that follows the type label.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(o2)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, rowMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, currentCompositionLocalScope, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (impl.inserting || impl.rememberedValue() != o) {
                        `Anchor$$ExternalSyntheticOutline0`.m(o, impl, o, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, materializeModifier, ComposeUiNode.Companion.SetModifier)
                    if (!(1.0f > 0.0f)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // With weight 1 and fill set to true, the NavFila takes the row space left
                    // beside the type label. Its content is the lambda below.
                    NavComposeKt.NavFila_GmEhDVc(LayoutWeightElement(1.0f, true), "fuente ${fuente.clave}", false, null, false, f, null, false,
                        Expect_jvmKt.rememberComposableLambda(-1545544800, true, { scope: RowScope, filaComposer: Composer, flags: Int ->
                            val filaZ = (flags and 0x11) != 16
                            val filaImpl = filaComposer as ComposerImpl
                            if (filaImpl.shouldExecute(flags and 1, filaZ)) {
                                val empty = Composer.Empty
                                // Three remembered callbacks are read from slots in a fixed order:
                                // subir, bajar, alCambiar. Each is rebuilt only when fuente
                                // changed or its slot is still empty, so reordering these calls
                                // would hand back the wrong callback.
                                var subir = filaImpl.rememberedValue()
                                if (filaImpl.changed(fuente) || subir === empty) {
                                    subir = AjustesMetadatosLambda2(fuente, 0)
                                    filaImpl.updateRememberedValue(subir)
                                }
                                // Subir is enabled only when i2 > 0. It moves the source by -1 and
                                // sets cambiado only if mover returns true.
                                PiezasKt.Boton_1QixCxc("Subir", subir as Function0<*>, BackHandlerKt.getArrowUpward(), Estilo.ICONO,
                                    "fuente ${fuente.clave}: subir", null, i2 > 0, null, null, false, false, null, null, 0, null, false,
                                    filaImpl, 3078, 0, 65440)
                                var bajar = filaImpl.rememberedValue()
                                if (filaImpl.changed(fuente) || bajar === empty) {
                                    bajar = AjustesMetadatosLambda2(fuente, 1)
                                    filaImpl.updateRememberedValue(bajar)
                                }
                                // Bajar moves by +1 and is enabled only when i2 < size - 1. With 3
                                // sources, row 0 has Subir disabled, and row 2 has Bajar disabled
                                // because 2 < 2 fails.
                                PiezasKt.Boton_1QixCxc("Bajar", bajar as Function0<*>, IntSizeKt.getArrowDownward(), Estilo.ICONO,
                                    "fuente ${fuente.clave}: bajar", null, i2 < fuentesBusqueda.size - 1, null, null, false, false, null,
                                    null, 0, null, false, filaImpl, 3078, 0, 65440)
                                val nombre = fuente.nombre
                                // encendida is read from Proveedores on every composition and is
                                // not remembered, so the checkbox reflects the stored state.
                                val encendida = Proveedores.encendida(fuente)
                                var alCambiar = filaImpl.rememberedValue()
                                if (filaImpl.changed(fuente) || alCambiar === empty) {
                                    // Toggling stores the new state and sets cambiado, the same
                                    // flag the move buttons set.
                                    alCambiar = { activa: Boolean ->
                                        Proveedores.ponerEncendida(fuente, activa)
                                        cambiado = true
                                    }
                                    filaImpl.updateRememberedValue(alCambiar)
                                }
                                PiezasKt.Casilla_vucX2i8(nombre, encendida, alCambiar as Function1<*, *>, null, "fuente ${fuente.clave}",
                                    false, false, filaImpl, 0, 104)
                            } else {
                                filaImpl.skipToGroupEnd()
                            }
                            Unit
                        }, impl), impl, 100859904, 220)
                    val cat = fuente.cat
                    // tipoDe is null when the source has no cat, which leads to the empty branch
                    // below.
                    val tipoDe = if (cat != null) Proveedores.tipoDe(cat.tipoStremio) else null
                    // Each label uses its own group key, so a change of type replaces the label. A
                    // null or unmatched type opens and closes an empty group.
                    when (tipoDe) {
                        "pelicula" -> {
                            impl.startReplaceGroup(223772847)
                            PiezasKt.Texto_xlqJBp4("Películas", 12.0f, Piel.TENUE, null, null, 1, false, null, false, null, false, false, false, 0, false, impl, 196662, 0, 32728)
                            impl.end(false)
                        }
                        "serie" -> {
                            impl.startReplaceGroup(223775372)
                            PiezasKt.Texto_xlqJBp4("Series", 12.0f, Piel.TENUE, null, null, 1, false, null, false, null, false, false, false, 0, false, impl, 196662, 0, 32728)
                            impl.end(false)
                        }
                        "anime" -> {
                            impl.startReplaceGroup(223777803)
                            PiezasKt.Texto_xlqJBp4("Anime", 12.0f, Piel.TENUE, null, null, 1, false, null, false, null, false, false, false, 0, false, impl, 196662, 0, 32728)
                            impl.end(false)
                        }
                        else -> {
                            impl.startReplaceGroup(-1652763518)
                            impl.end(false)
                        }
                    }
                    // Closes the row node opened by startReusableNode.
                    impl.end(true)
                }
                impl.end(false)
                // El aviso solo aparece si ninguna fuente admite búsqueda.
                if (fuentesBusqueda.any { it.cat != null }) {
                    // Opening an empty group here keeps the single end(false) below balanced for
                    // both branches.
                    impl.startReplaceGroup(1224450160)
                } else {
                    impl.startReplaceGroup(1979156733)
                    PiezasKt.Nota_cf5BqRc("Ningún addon instalado admite búsquedas. Los que la admiten (p. ej., los de metadatos) aparecen aquí al instalarlos en Addons.", 12.0f, 0L, null, impl, 54, 12)
                }
                impl.end(false)
            } else {
                impl.skipToGroupEnd()
            }
            Unit
        }, false)
}
