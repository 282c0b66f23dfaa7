package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ZIndexModifierKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FormaKt
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.PiezasKt
import java.util.ArrayList
import kotlin.collections.mapOf
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.key
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Dictado
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Pantallas de búsqueda y biblioteca.

private const val POR_TANDA = 15 // resultados por tanda

// Nombres en español de los oficios de una persona
private val OFICIOS_PERSONA = mapOf(
    "Acting" to "Interpretaci\u00f3n",
    "Directing" to "Direcci\u00f3n",
    "Writing" to "Guion",
    "Production" to "Producci\u00f3n",
    "Sound" to "M\u00fasica y sonido",
    "Camera" to "Fotograf\u00eda",
    "Editing" to "Montaje",
    "Creator" to "Creaci\u00f3n",
    "Art" to "Direcci\u00f3n de arte",
    "Costume & Make-Up" to "Vestuario y maquillaje",
    "Visual Effects" to "Efectos visuales",
    "Crew" to "Equipo",
    "Lighting" to "Iluminaci\u00f3n"
)

/**
 * Forwards to the lambda with app and obra in the reverse order. Callers of the wrapper pass obra
 * first.
 */
fun wrapTiraDeCartelesLambda_0_0_0_0_0(obra: Obra, app: App): Unit {
    return tiraDeCartelesLambda_0_0_0_0_0(app, obra)
}

fun wrapPantallaBibliotecaLambda_9_0_3_1_2_0(indice: Int, list: List<String>, texto: String): Unit {
    return pantallaBibliotecaLambda_9_0_3_1_2_0(indice, list, texto)
}

fun wrapTiraDeCartelesLambda_1(app: App, hallado: Hallado, tira: Tira, titulo: String, flags: Int, composer: Composer, changed: Int): Unit {
    return tiraDeCartelesLambda_1(app, hallado, tira, titulo, flags, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_2(
    contenido1: (RowScope, Composer, Int) -> Unit,
    contenido2: (RowScope, Composer, Int) -> Unit,
    scope: FlowRowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_2(contenido1, contenido2, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_2_0_0(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_2_0_0(contenido, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_4_0_0_0_0(obra: Obra, app: App): Unit {
    return pantallaBibliotecaLambda_9_0_4_0_0_0_0(app, obra)
}

fun wrapPantallaBuscarLambda_7_0_1_3_0(hallado: Hallado, app: App, composer: Composer, changed: Int): Unit {
    return pantallaBuscarLambda_7_0_1_3_0(hallado, app, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_3_1_0_0_0(obra: Obra, app: App): Unit {
    return pantallaBibliotecaLambda_9_0_3_1_0_0_0(app, obra)
}

fun wrapPantallaBibliotecaLambda_9_0_0_2_1(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_2_1(contenido, scope, composer, changed)
}

fun wrapTiraDeCartelesLambda_0_0_1_0(tira: Tira, hallado: Hallado, list: List<Obra>, app: App): Unit {
    return tiraDeCartelesLambda_0_0_1_0(tira, hallado, list, app)
}

fun wrapPantallaBuscarLambda_7_0_0_0_0(app: App, scope: RowScope, composer: Composer, changed: Int): Unit {
    return pantallaBuscarLambda_7_0_0_0_0(app, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_3_0(
    texto: String,
    list: ArrayList<Obra>,
    marcado: Boolean,
    indice: Int,
    clave: String,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_3_0(texto, list, marcado, indice, clave, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_1_1_0(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_1_1_0(contenido, scope, composer, changed)
}

fun wrapTarjetaPersonaLambda_1_0(app: App, persona: JSONObject): Unit {
    return tarjetaPersonaLambda_1_0(app, persona)
}

fun wrapPantallaBibliotecaLambda_9_0_0_1_0_0(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_1_0_0(contenido, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_3_1(
    list: ArrayList<Obra>,
    indice: Int,
    map: SnapshotStateMap<String, Boolean>,
    texto: String,
    marcado: Boolean,
    clave: String,
    app: App,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_3_1(list, indice, map, texto, marcado, clave, app, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_1_0(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_1_0(contenido, scope, composer, changed)
}

fun wrapPantallaBuscarLambda_6_0(app: App, state: MutableState<String>, scope: DisposableEffectScope): DisposableEffectResult {
    return pantallaBuscarLambda_6_0(app, state, scope)
}

fun wrapPantallaBuscarLambda_7_0_0_1_0_0(app: App, state: MutableState<String>, texto: String): Unit {
    return pantallaBuscarLambda_7_0_0_1_0_0(app, state, texto)
}

/**
 * The flags here are the original mask given to bloque, not the one recomputed inside it.
 */
fun wrapBloqueLambda_0(titulo: String, cantidad: Int, contenido: (Composer, Int) -> Unit, flags: Int, composer: Composer, changed: Int): Unit {
    return bloqueLambda_0(titulo, cantidad, contenido, flags, composer, changed)
}

fun wrapPantallaBuscarLambda_7_0_0_1(medidas: Medidas, app: App, state: MutableState<String>, scope: RowScope, composer: Composer, changed: Int): Unit {
    return pantallaBuscarLambda_7_0_0_1(medidas, app, state, scope, composer, changed)
}

fun wrapTarjetaPersonaLambda_2(ancho: Float, persona: JSONObject, texto: String, composer: Composer, changed: Int): Unit {
    return tarjetaPersonaLambda_2(ancho, persona, texto, composer, changed)
}

fun wrapTarjetaEnlaceLambda_0_0_1_0(app: App, dudoso: EnlaceSuelto.Dudoso): Unit {
    return tarjetaEnlaceLambda_0_0_1_0(app, dudoso)
}

fun wrapFilaDeAddonVistaLambda_0_2_0_0_0(obra: Obra, app: App): Unit {
    return filaDeAddonVistaLambda_0_2_0_0_0(app, obra)
}

/**
 * Forwards with flags and app swapped relative to the wrapper's own parameter order.
 */
fun wrapPantallaBuscarLambda_9(flags: Int, app: App, composer: Composer, changed: Int): Unit {
    return pantallaBuscarLambda_9(app, flags, composer, changed)
}

fun wrapTarjetaEnlaceLambda_0_0_2_0(app: App, suelto: EnlaceSuelto): Unit {
    return tarjetaEnlaceLambda_0_0_2_0(app, suelto)
}

fun wrapTarjetaEnlaceLambda_0_0_0_0(app: App, dudoso: EnlaceSuelto.Dudoso): Unit {
    return tarjetaEnlaceLambda_0_0_0_0(app, dudoso)
}

fun wrapPantallaBuscarLambda_7_0_0_0_0_0_0(app: App): Unit {
    return pantallaBuscarLambda_7_0_0_0_0_0_0(app)
}

fun wrapPantallaBuscarLambda_7_0(
    medidas: Medidas,
    activo: Boolean,
    texto: String,
    app: App,
    state: MutableState<String>,
    scope: ColumnScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBuscarLambda_7_0(medidas, activo, texto, app, state, scope, composer, changed)
}

fun wrapPantallaBuscarLambda_7_0_0_1_1_0(app: App, state: MutableState<String>): Unit {
    return pantallaBuscarLambda_7_0_0_1_1_0(app, state)
}

/**
 * Same arguments and effect as wrapBloqueLambda_0.
 */
fun wrapBloqueLambda_2(titulo: String, cantidad: Int, contenido: (Composer, Int) -> Unit, flags: Int, composer: Composer, changed: Int): Unit {
    return bloqueLambda_2(titulo, cantidad, contenido, flags, composer, changed)
}

fun wrapTarjetaPersonaLambda_3(ancho: Float, persona: JSONObject, scope: BoxScope, activo: Boolean, composer: Composer, changed: Int): Unit {
    return tarjetaPersonaLambda_3(ancho, persona, scope, activo, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_3_0_0_0(indice: Int, list: List<Obra>, texto: String): Unit {
    return pantallaBibliotecaLambda_9_0_3_0_0_0(indice, list, texto)
}

fun wrapTiraDeCartelesLambda_0(titulo: String, hallado: Hallado, list: List<Obra>, tira: Tira, app: App, composer: Composer, changed: Int): Unit {
    return tiraDeCartelesLambda_0(titulo, hallado, list, tira, app, composer, changed)
}

fun wrapFilaDeAddonVistaLambda_0_2(addon: FilaDeAddon, app: App, composer: Composer, changed: Int): Unit {
    return filaDeAddonVistaLambda_0_2(addon, app, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_2_0(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_2_0(contenido, scope, composer, changed)
}

fun wrapPantallaBuscarLambda_7_0_0_1_2_0(): Unit {
    return pantallaBuscarLambda_7_0_0_1_2_0()
}

fun wrapPantallaBibliotecaLambda_9_0_3_1_1_0(map: SnapshotStateMap<String, Boolean>, texto: String, indice: Int): Unit {
    return pantallaBibliotecaLambda_9_0_3_1_1_0(map, texto, indice)
}

fun wrapFilaDeAddonVistaLambda_1(app: App, addon: FilaDeAddon, flags: Int, composer: Composer, changed: Int): Unit {
    return filaDeAddonVistaLambda_1(app, addon, flags, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_4_0(list: List<Obra>, state: MutableIntState, app: App, composer: Composer, changed: Int): Unit {
    return pantallaBibliotecaLambda_9_0_4_0(list, state, app, composer, changed)
}

fun wrapPantallaBuscarLambda_7_0_1_3(hallado: Hallado, app: App, composer: Composer, changed: Int): Unit {
    return pantallaBuscarLambda_7_0_1_3(hallado, app, composer, changed)
}

fun wrapTiraDeCartelesLambda_0_0(list: List<Obra>, hallado: Hallado, tira: Tira, app: App, composer: Composer, changed: Int): Unit {
    return tiraDeCartelesLambda_0_0(list, hallado, tira, app, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_1_1(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_1_1(contenido, scope, composer, changed)
}

/**
 * Forwards with flags and app swapped relative to the wrapper's own parameter order.
 */
fun wrapPantallaBibliotecaLambda_11(flags: Int, app: App, composer: Composer, changed: Int): Unit {
    return pantallaBibliotecaLambda_11(app, flags, composer, changed)
}

fun wrapTarjetaEnlaceLambda_1(app: App, suelto: EnlaceSuelto, flags: Int, composer: Composer, changed: Int): Unit {
    return tarjetaEnlaceLambda_1(app, suelto, flags, composer, changed)
}

fun wrapTarjetaPersonaLambda_4(app: App, persona: JSONObject, flags: Int, composer: Composer, changed: Int): Unit {
    return tarjetaPersonaLambda_4(app, persona, flags, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_4_0_1_0(state: MutableIntState): Unit {
    return pantallaBibliotecaLambda_9_0_4_0_1_0(state)
}

fun wrapTarjetaEnlaceLambda_0_0(suelto: EnlaceSuelto, app: App, scope: RowScope, composer: Composer, changed: Int): Unit {
    return tarjetaEnlaceLambda_0_0(suelto, app, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0(
    medidas: Medidas,
    list: ArrayList<Obra>,
    map: SnapshotStateMap<String, Boolean>,
    cantidad: Int,
    activo: Boolean,
    app: App,
    state: MutableIntState,
    scope: ColumnScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0(medidas, list, map, cantidad, activo, app, state, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_1(
    contenido1: (RowScope, Composer, Int) -> Unit,
    contenido2: (RowScope, Composer, Int) -> Unit,
    scope: ColumnScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_1(contenido1, contenido2, scope, composer, changed)
}

fun wrapPantallaBibliotecaLambda_9_0_0_2_1_0(
    contenido: (RowScope, Composer, Int) -> Unit,
    scope: RowScope,
    composer: Composer,
    changed: Int
): Unit {
    return pantallaBibliotecaLambda_9_0_0_2_1_0(contenido, scope, composer, changed)
}

// Sección con título y recuento sobre su contenido; con recuento 0 no dibuja nada.
private fun bloque(titulo: String, cantidad: Int, contenido: (Composer, Int) -> Unit, composer: Composer, flags: Int) {
    var changed: Int
    val composerImpl = composer as ComposerImpl
    composerImpl.startRestartGroup(-1120464626)
    // Each argument owns three bits of the changed mask: titulo bits 1-3, cantidad bits 4-6,
    // contenido bits 7-9. When the caller left a slot uncertain (0), the composer is asked and the
    // slot is filled with "changed" (4, 32, 256) or "same" (2, 16, 128).
    if (flags and 6 == 0) {
        changed = (
                if (composerImpl.changed(titulo)) 4 else 2
                ) or flags
    } else {
        changed = flags
    }
    if (flags and 0x30 == 0) {
        changed = changed or if (composerImpl.changed(cantidad)) 32 else 16
    }
    if (flags and 0x180 == 0) {
        changed = changed or if (composerImpl.changedInstance(contenido)) 256 else 128
    }
    // Skips only when every bit in 0x93 (the force bit plus the low bit of each of the three
    // argument slots) matches 146, which is 2 + 16 + 128: all three arguments known unchanged and
    // not forced. Any changed or uncertain argument, or the force bit, runs the body.
    if (!composerImpl.shouldExecute(changed and 1, changed and 0x93 != 146)) {
        composerImpl.skipToGroupEnd()
    } else if (cantidad != 0) {
        // Reading the composition local ties this section to LocalMedidas, so a change in Medidas
        // recomposes it.
        val medidas = composerImpl.consume(FormaKt.getLocalMedidas()) as Medidas
        val margenH = medidas.margen
        val espacio = 10f
        val modifier =
            OffsetKt.padding_qDBjuR0(Modifier, margenH, espacio, margenH, espacio)
        val columnPolicy: ColumnMeasurePolicy =
            ColumnKt.columnMeasurePolicy(
                Arrangement.spacedBy_0680j_4(espacio),
                Alignment.Start,
                composerImpl,
                6
            )
        val columnHash =
            java.lang.Long.hashCode(composerImpl.compositeKeyHashCode)
        val columnLocals: PersistentCompositionLocalHashMap = composerImpl.currentCompositionLocalScope()
        val columnModifier =
            ZIndexModifierKt.materializeModifier(composerImpl, modifier)
        val constructor = ComposeUiNode.Constructor
        composerImpl.startReusableNode()
        // A node is created only on first insertion. Later compositions reuse the existing node
        // and only update its properties.
        if (composerImpl.inserting) {
            composerImpl.createNode(constructor)
        } else {
            composerImpl.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        // The measure policy, locals, hash and modifier must all be applied between
        // startReusableNode and the matching end(true), so they land on this column node.
        AnchoredGroupPath.set_impl(composerImpl, columnPolicy, setMeasurePolicy)
        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
        AnchoredGroupPath.set_impl(composerImpl, columnLocals, setLocals)
        val setHash = ComposeUiNode.SetCompositeKeyHash
        // The composite hash is written only on insertion or when it differs from the remembered
        // one. This avoids redundant writes on every recomposition.
        if (composerImpl.inserting || composerImpl.rememberedValue() != columnHash) `Anchor$$ExternalSyntheticOutline0`.m(columnHash, composerImpl, columnHash, setHash)
        val setModifier = ComposeUiNode.SetModifier
        AnchoredGroupPath.set_impl(composerImpl, columnModifier, setModifier)
        // The title and the count sit side by side, 12 apart, centered vertically against each
        // other. The 20-point bold title can therefore share a line with the smaller 13-point
        // count.
        val rowPolicy =
            RowKt.rowMeasurePolicy(
                Arrangement.spacedBy_0680j_4(12f),
                Alignment.CenterVertically,
                composerImpl,
                54
            )
        val rowHash =
            java.lang.Long.hashCode(composerImpl.compositeKeyHashCode)
        val rowLocals: PersistentCompositionLocalHashMap = composerImpl.currentCompositionLocalScope()
        val rowModifier =
            ZIndexModifierKt.materializeModifier(composerImpl, Modifier)
        composerImpl.startReusableNode()
        if (composerImpl.inserting) {
            composerImpl.createNode(constructor)
        } else {
            composerImpl.useNode()
        }
        // Same sequence as for the column, applied to the row node just created or reused.
        AnchoredGroupPath.set_impl(
            composerImpl,
            rowPolicy,
            setMeasurePolicy
        )
        AnchoredGroupPath.set_impl(
            composerImpl,
            rowLocals,
            setLocals
        )
        if (composerImpl.inserting || composerImpl.rememberedValue() != rowHash) `Anchor$$ExternalSyntheticOutline0`.m(rowHash, composerImpl, rowHash, setHash)
        AnchoredGroupPath.set_impl(composerImpl, rowModifier, setModifier)
        val piel = Piel.INSTANCE
        PiezasKt.Texto_xlqJBp4(
            titulo,
            20.0f,
            piel.getTEXTO_0d7_KjU(),
            FontWeight.Bold,
            null,
            0,
            false,
            null,
            false,
            null,
            false,
            false,
            false,
            0,
            false,
            composerImpl,
            changed and 14 or 3120,
            0,
            32752
        )
        PiezasKt.Texto_xlqJBp4(
            FormatosKt.`conMiles$default`(
                cantidad, null,
                2, null
            ),
            13.0f,
            piel.getTENUE_0d7_KjU(),
            null,
            null,
            0,
            false,
            null,
            false,
            null,
            false,
            false,
            false,
            0,
            false,
            composerImpl,
            48,
            0,
            32760
        )
        // Closes the title row before contenido runs. This places contenido in the column below
        // the row, spaced by the same 10, instead of beside the title and count.
        composerImpl.end(true)
        // Shifting by 6 moves contenido's slot (bits 7-9) down to bits 1-3, where the lambda
        // expects its own first slot. For example, 256 becomes 4 (changed) and 128 becomes 2
        // (same).
        contenido(composerImpl, changed shr 6 and 14)
        // Closes the column. Each startReusableNode needs exactly one end(true), in nesting order.
        composerImpl.end(true)
    } else {
        // A null scope means there is nothing to re-run later, so no block is attached.
        val scope = composerImpl.endRestartGroup()
        if (scope != null) {
            // Re-running passes the original flags, not the computed changed mask. The force bit
            // is added inside the lambda.
            scope.block = { restartComposer, force ->
                bloqueLambda_0(titulo, cantidad, contenido, flags, restartComposer, force)
            }
        }
        // This early return happens only after endRestartGroup. Every path out of this function
        // has to close the group opened at the start.
        return
    }
    val scope = composerImpl.endRestartGroup()
    if (scope == null) {
        return
    }
    scope.block = { restartComposer, force ->
        bloqueLambda_2(titulo, cantidad, contenido, flags, restartComposer, force)
    }
}

/**
 * Re-enters bloque with the force bit set. This makes the restarted call execute instead of
 * skipping on unchanged arguments.
 */
private fun bloqueLambda_0(titulo: String, cantidad: Int, contenido: (Composer, Int) -> Unit, flags: Int, composer: Composer, changed: Int): Unit {
    bloque(titulo, cantidad, contenido, composer, AnchoredGroupPath.updateChangedFlags(flags or 1))
    return Unit
}

/**
 * Same as bloqueLambda_0. The drawn path and the empty path each register their own block, but
 * both behave identically.
 */
private fun bloqueLambda_2(titulo: String, cantidad: Int, contenido: (Composer, Int) -> Unit, flags: Int, composer: Composer, changed: Int): Unit {
    bloque(titulo, cantidad, contenido, composer, AnchoredGroupPath.updateChangedFlags(flags or 1))
    return Unit
}

@Composable
fun PantallaBiblioteca(app: App) {
    val med = LocalMedidas.current
    // Computed once while this screen stays composed. A positive count from the "mi_lista" row
    // opens the "guardado" subtab.
    val entrar = remember {
        val td = DesdeLaFila.tomar("mi_lista")
        if (td > 0) EnBiblioteca.sub = "guardado"
        td
    }
    val ahora = run {            // fuente de cada subpestaña
        when (EnBiblioteca.sub) {
            "guardado" -> Biblioteca.guardados.map {
                val d = Tmdb.ficha(it.clave)
                // Movies take "release_date" and series "first_air_date". Without a cached ficha
                // the date is empty.
                Obra(it.tipo, it.tmdb, it.titulo, it.cartel, null, d?.optString(if (it.tipo == "pelicula") "release_date" else "first_air_date").orEmpty(), 0.0, 0, 0.0, "", emptyList(), "")
            }
            "seguir" -> { Progreso.version; empezados().map { it.obra } }  // version cablea la recomposición al cambiar el progreso
            "vistos" -> { Progreso.version; vistos() }
            "local" -> { val f = Local.obras(); remember(f) { f.map { Catalogos.obraDe(it) } } }
            else -> emptyList()
        }
    }.filter { EnBiblioteca.tipo == "todo" || it.tipo == EnBiblioteca.tipo }
    // Keyed on subtab and type, so switching either resets the request count. A pending
    // EnBiblioteca.desde is added to filaMas() and then cleared, so later switches start again
    // from filaPrimeros().
    var pedir by remember(EnBiblioteca.sub, EnBiblioteca.tipo) { mutableIntStateOf(if (EnBiblioteca.desde > 0) EnBiblioteca.desde + filaMas() else filaPrimeros()).also { EnBiblioteca.desde = 0 } }
    val ancho = filaUnica()
    // Memoria propia por subpestaña.
    val rel = remember(EnBiblioteca.sub) { SnapshotStateMap<String, Int>() }
    val inicial = if (entrar > 0) filaMas() + entrar else filaPrimeros()
    Column(Modifier.fillMaxSize().rebote().correVertical("biblioteca " + EnBiblioteca.sub).hueco()) {
        NavColumna(clave = "biblioteca") {
            RejillaObras(med, ahora, rel, inicial, ancho, app, pedir) { pedir = it }
        }
    }
    // Keyed on Unit, so this runs once per entry.
    LaunchedEffect(Unit) {
        app.pantallaMostrada()
    }
}

// ── Pantalla Buscar ───────────────────────────────────────────────────────────

// Anula la búsqueda en curso: cancela su trabajo y abre un pedido nuevo, así las respuestas
// del pedido anterior se ignoran.
private fun anularBusqueda(trabajo: MutableState<Job?>) {
    trabajo.value?.cancel()
    Busqueda.pedido = Busqueda.pedido + 1
    // The flags are cleared here instead of being left to the cancelled job, so no spinner or AI
    // state stays on screen.
    Busqueda.buscando = false
    Busqueda.conIa = false
}

// Lanza una búsqueda nueva de `t`, cancelando antes la que esté en curso.
private fun buscarDe(app: App, trabajo: MutableState<Job?>, t: String) {
    trabajo.value?.cancel()
    // The job runs in app.nav.alcance, not in composition, so it outlives this screen; that is why
    // leaving the screen must cancel it. Only the latest job is kept in trabajo.
    trabajo.value = app.nav.alcance.launch { buscarYa(t, true) }
}

// Al salir de la pantalla se anula la búsqueda en curso.
private fun DisposableEffectScope.alSalir(app: App, trabajo: MutableState<Job?>): DisposableEffectResult =
    onDispose { anularBusqueda(trabajo) }

@Composable
private fun ColumnScope.PantallaBuscarContenido(medidas: Medidas, cargando: Boolean, error: String, app: App, trabajo: MutableState<Job?>) {
    Column(
        Modifier.padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (medidas.movil) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Texto("Buscar", 24f, Piel.TEXTO, FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                NavFila(clave = "explorar") { botonExplorar(app) }
            }
        } else {
            Texto("Buscar", 30f, Piel.TEXTO, FontWeight.ExtraBold)
        }

        NavFila(clave = "campo") { campoBuscar(medidas, app, trabajo) }
        val e = Busqueda.enlace
        if (e != null) TarjetaEnlace(app, e)
        // The label is hidden while a link card is shown or results are loading.
        if (Busqueda.buscado.isNotEmpty() && Busqueda.enlace == null && !cargando) {
            Texto("Buscando «${Busqueda.buscado}»", 15f, Piel.TEXTO, FontWeight.SemiBold)
        }
        if (Busqueda.entendido.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(14.dp), tint = Piel.ROSA)
                Texto(Busqueda.entendido, 13f, Piel.ROSA, recortar = false)
            }
        }
        if (error.isNotEmpty()) Texto(error, 13f, Piel.TENUE)
        if (Busqueda.falloIa.isNotEmpty()) {
            Texto("La IA no ha contestado (${Busqueda.falloIa}). Resultados por título.", 12f, Piel.AMARILLO)
        }
        // Aviso discreto (no es error) cuando la búsqueda fue solo por título por no tener clave.
        if (Busqueda.avisoIa) Texto("Para buscar describiendo lo que quieres ver, pon tu clave de IA en Ajustes → Cuenta → Conexiones.", 12f, Piel.TENUE)
    }

    // Filas de la búsqueda mostrada ([Busqueda.mostrado]), en el orden fijo de [Busqueda.orden].
    if (Busqueda.enlace == null && !cargando) Busqueda.hallado?.let { hallado ->
        key(hallado) {
            val orden = Busqueda.orden
            // Row keys are "mostrado|clave", so only rows of the search on screen match. For
            // example, "dune|nuestro" matches when mostrado is "dune". Keys with no row are
            // dropped.
            val filas = orden.mapNotNull { clave -> Busqueda.filas["${Busqueda.mostrado}|$clave"] }
            // If "nuestro" is not in orden, corte is -1, so no row goes before the strips and all
            // of them go after.
            val corte = orden.indexOf("nuestro")   // las filas anteriores a "nuestro" van antes de las tiras
            filas.filter { orden.indexOf(it.clave) < corte }.forEach { FilaDeAddonVista(app, it) }
            TiraDeCarteles(app, hallado, hallado.pelis, "Películas")
            TiraDeCarteles(app, hallado, hallado.series, "Series")
            Bloque("Personas", hallado.personas.size) { seccionPersonas(hallado, app) }
            // This is the complement of the earlier group, so each row is drawn exactly once,
            // either before or after the strips.
            filas.filter { it !in filas.filter { o -> orden.indexOf(o.clave) < corte } }.forEach { FilaDeAddonVista(app, it) }
        }
    }
    Box(Modifier.height(30.dp))   // un poco de aire al final
}

@Composable
private fun RowScope.botonExplorar(app: App) {
    Boton("Explorar", { irAExplorar(app) }, Icons.Filled.Tune, Estilo.CONTORNO)
}

private fun irAExplorar(app: App) { app.ir(Vista.Explorar) }

@Composable
private fun RowScope.campoBuscar(medidas: Medidas, app: App, trabajo: MutableState<Job?>) {
    val texto = Busqueda.texto
    // On mobile the field fills the row minus both margins and 16 extra. For example, ancho 400
    // and margen 16 give 352. Other layouts use a fixed 620.
    val ancho = if (medidas.movil) (medidas.ancho - medidas.margen * 2 - 16).toFloat() else 620f
    val placeholder = "Películas, series, actores, directores..."
    val icono = Icons.Filled.Search
    val vacio = Busqueda.texto.isEmpty() && Busqueda.buscado.isEmpty()
    // Dictado.pendiente is cleared once focus is taken, so auto-focus happens only once per
    // request.
    Campo(
        "Buscar", texto, { alEscribir(app, trabajo, it) }, ancho, placeholder,
        descripcion = "Campo de búsqueda", leadingIcon = icono, onSubmit = { soltar(app, trabajo, true) },
        enabled = vacio, recuerdaSiempre = true, autoEnfoque = Dictado.pendiente,
        alAutoEnfocar = { Dictado.pendiente = false },
    )
}

@Composable
private fun seccionPersonas(hallado: Hallado, app: App) {
    // identityHashCode gives each Hallado object its own key. A new search rewinds the list even
    // when its results look the same.
    RejillaOFila("Personas", wrap = true, rebobinarKey = "Personas|${System.identityHashCode(hallado)}") {
        hallado.personas.forEach { p -> TarjetaActor(p) { app.ir(Vista.Ficha("persona|$p") { contenidoDePersona(p, Medidas(480)) }) } }
    }
}
