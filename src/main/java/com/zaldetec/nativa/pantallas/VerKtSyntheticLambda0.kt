/*
 * Packs twenty-nine different three-argument bodies into a single class. A constructor stores
 * three captured values and an id, and invoke later uses that id to pick a body. It casts the
 * stored values to the types that body needs and forwards the scope, the Composer and the Int of
 * changed flags it receives. The constructors differ only in which argument lands in which field,
 * so a caller must pair an id with a constructor whose layout the matching branch expects. Nothing
 * is checked at construction, so a mismatched id or value type shows up only as a
 * ClassCastException when invoke runs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.datos.AlSalir
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Medidas

import java.util.ArrayList

import kotlinx.coroutines.CompletableDeferred

class `VerKt$$ExternalSyntheticLambda0` : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Set once by a constructor and never changed afterwards. It selects the branch in invoke: 0
     * to 27 name explicit cases, and every other value, including negatives, reaches the last
     * body.
     */
    @JvmField
    val `$r8$classId`: Int
    /**
     * The three captured values are stored untyped, and each branch decides by cast which one is
     * the App, the text or the state object. The same field therefore holds different types for
     * different ids.
     */
    @JvmField
    val `f$2`: Any?
    @JvmField
    val `f$1`: Any?
    @JvmField
    val `f$0`: Any?

    constructor(queVer: QueVer, app: App, text: String) {
        // Fixed to id 19 because that branch reads f$2 as the String, f$1 as the App and f$0 as
        // the QueVer, which is exactly the layout this constructor writes.
        `$r8$classId` = 19
        `f$2` = text
        `f$1` = app
        `f$0` = queVer
    }

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // The scope argument is cast per branch to Capa, ColumnScope, RowScope or FlowRowScope, so
        // an id must only be invoked with a scope of that kind. changed is cast to Int, and the
        // body's result is returned unchanged.
        return when (`$r8$classId`) {
            0 -> `$r8$lambda$fcszf5hFf2U14TwOVpojrpEA01Q`(`f$0` as QueVer, `f$1` as App, `f$2` as Enlace, scope as Capa, composer as Composer, changed as Int)
            // Here and in several other branches the arguments go out as f$0, f$2, f$1, so the App
            // kept in f$1 is passed last. f$1 is where the constructors with an app parameter
            // store it.
            1 -> `AjustesKt$preguntarAlSalir$2`.`$r8$lambda$LwkISQU5MtkCwvC6_FByKEUjq4Y`(`f$0` as AlSalir.Aviso, `f$2` as CompletableDeferred<*>, `f$1` as App, scope as Capa, composer as Composer, changed as Int)
            2 -> `AvisosTorrentKt$avisoTorrent$4$1`.`$r8$lambda$7aHkiufxY6mqvEEZ5ZBqD4EQByM`(`f$0` as Medidas, `f$2` as CompletableDeferred<*>, `f$1` as App, scope as ColumnScope, composer as Composer, changed as Int)
            3 -> `$r8$lambda$3xuHnoTVSgVf_NMzdfiD49DVsv4`(`f$0` as EstadoExplorar, `f$2` as FiltrosExplorar, `f$1` as App, scope as RowScope, composer as Composer, changed as Int)
            4 -> `$r8$lambda$sa2BgDqHG8q9qvMqqjreRtHajl8`(`f$0` as EstadoExplorar, `f$1` as ArrayList<*>, `f$2` as FiltrosExplorar, scope as FlowRowScope, composer as Composer, changed as Int)
            5 -> `$r8$lambda$i0No3h3ktxcFlSjbVuvXO1ljk_Y`(`f$0` as Catalogo, `f$1` as App, `f$2` as ConfCatalogos, scope as Capa, composer as Composer, changed as Int)
            6 -> `$r8$lambda$jlWAw6ohXwT5b2w0IfVvH3n6qNY`(`f$0` as Function2<*, *, *>, `f$1` as ImageVector, `f$2` as String, scope as ColumnScope, composer as Composer, changed as Int)
            7 -> `$r8$lambda$PJ9NRBn1bZuF4_byX3pr_XGfXpg`(`f$0` as List<*>, `f$1` as App, `f$2` as Progreso, scope as Capa, composer as Composer, changed as Int)
            8 -> `$r8$lambda$p7mgASzSR73uJodYfXYPdfHHi3M`(`f$0` as List<*>, `f$1` as String, `f$2` as String, scope as FlowRowScope, composer as Composer, changed as Int)
            9 -> `$r8$lambda$7hpAEDYQBP3TDTU5QwYJ_RZyZTA`(`f$0` as Medidas, `f$1` as App, `f$2` as AceStream.Ref, scope as ColumnScope, composer as Composer, changed as Int)
            10 -> `$r8$lambda$OIoc2vVujQIzxrRaTnAMP3gm3Wk`(`f$0` as Medidas, `f$1` as App, `f$2` as MutableState<*>, scope as RowScope, composer as Composer, changed as Int)
            11 -> `$r8$lambda$Y4jSe_iJR2ldromAoKMvvQUvel8`(`f$0` as String, `f$2` as String, `f$1` as App, scope as Capa, composer as Composer, changed as Int)
            12 -> `$r8$lambda$sB69nQVme2LMxiQIg_2pTpsUQNU`(`f$1` as App, `f$0` as ConfCatalogos, `f$2` as Function1<*, *>, scope as Capa, composer as Composer, changed as Int)
            13 -> `$r8$lambda$EJ58Ex3r3V9VvitetHgxnGpQhY8`(`f$0` as String, `f$1` as App, `f$2` as Function1<*, *>, scope as Capa, composer as Composer, changed as Int)
            14 -> `$r8$lambda$rY2qjjUf19rcPyxxZP1CfVROpGk`(`f$0` as Function2<*, *, *>, `f$1` as ScrollState, `f$2` as Function4<*, *, *, *, *>, scope as ColumnScope, composer as Composer, changed as Int)
            // Worked case: calling the constructor that takes (first, second, app, classId) with a
            // List, a ColeccionConf, an App and 15 stores the List in f$0, the ColeccionConf in
            // f$2 and the App in f$1. This branch then passes them in exactly that order.
            15 -> `$r8$lambda$Y_ucUxNj_C8b9inHOLjfw6VU3V4`(`f$0` as List<*>, `f$2` as ColeccionConf, `f$1` as App, scope as FlowRowScope, composer as Composer, changed as Int)
            16 -> `$r8$lambda$v1Ebi0pjjCkEAhjIwBGQjrmqoTM`(`f$0` as List<*>, `f$1` as List<*>, `f$2` as String, scope as FlowRowScope, composer as Composer, changed as Int)
            17 -> `$r8$lambda$P5EW28DKMtEklLAZ8rlYS2F7jlA`(`f$0` as ArrayList<*>, `f$2` as ColeccionConf, `f$1` as App, scope as FlowRowScope, composer as Composer, changed as Int)
            18 -> EnTele.`$r8$lambda$XkZrLWo_Jq48f892TBib0JgIUjA`(`f$0` as String, `f$2` as Function0<*>, `f$1` as App, scope as Capa, composer as Composer, changed as Int)
            19 -> `$r8$lambda$yYB_825OkY3sDBNua4axonvjMAY`(`f$2` as String, `f$1` as App, `f$0` as QueVer, scope as RowScope, composer as Composer, changed as Int)
            20 -> `$r8$lambda$WulH_gHT8CeZr_l5vTbfjMGhCNo`(`f$0` as List<*>, `f$1` as MutableIntState, `f$2` as String, scope as RowScope, composer as Composer, changed as Int)
            21 -> `$r8$lambda$R2kBxS_UsSW9SEPibwHI4h4suKA`(`f$0` as ArrayList<*>, `f$2` as Function2<*, *, *>, `f$1` as App, scope as RowScope, composer as Composer, changed as Int)
            22 -> MandoTele.`$r8$lambda$5QYapU7Xsl7lbRBth9aM1YgpMQQ`(`f$1` as App, `f$0` as QueVer, `f$2` as ControlTele, scope as Capa, composer as Composer, changed as Int)
            23 -> `$r8$lambda$O5Yt_MV47GqVhPh1RkGAGY1plJU`(`f$1` as App, `f$0` as ControlTele, `f$2` as String, scope as RowScope, composer as Composer, changed as Int)
            24 -> `$r8$lambda$B6bEtaZYWwkZjKJflj7f2w87N1Q`(`f$1` as App, `f$0` as ControlTele, `f$2` as MutableState<*>, scope as RowScope, composer as Composer, changed as Int)
            25 -> `$r8$lambda$CQ_7ffZz8KlUaIEYIiC9RMNrXnk`(`f$0` as Perfil, `f$1` as App, `f$2` as Function1<*, *>, scope as Capa, composer as Composer, changed as Int)
            26 -> `$r8$lambda$gt9adV2MuT2PlYDKu2OD7Ak_pJ0`(`f$0` as List<*>, `f$1` as MutableState<*>, `f$2` as MutableState<*>, scope as FlowRowScope, composer as Composer, changed as Int)
            27 -> `$r8$lambda$XyyLmmNcziXSwmBhNPoHibLLduM`(`f$2` as Medidas, `f$1` as App, `f$0` as String, scope as RowScope, composer as Composer, changed as Int)
            else -> `$r8$lambda$iM_1AB5ADmHPMHsZxwTTMxzjQGc`(`f$0` as List<*>, `f$2` as Function1<*, *>, `f$1` as App, scope as RowScope, composer as Composer, changed as Int)
        }
    }

    /**
     * Lets callers pass the App first, yet it still goes to f$1 with the other two values in f$0
     * and f$2. That is the same layout as the next constructor, so the two differ only in argument
     * order.
     */
    constructor(app: App, first: Any?, second: Any?, classId: Int) {
        `$r8$classId` = classId
        `f$1` = app
        `f$0` = first
        `f$2` = second
    }

    /**
     * Same field layout as the previous constructor, for callers that put the App after the other
     * two values.
     */
    constructor(first: Any?, second: Any?, app: App, classId: Int) {
        `$r8$classId` = classId
        `f$0` = first
        `f$2` = second
        `f$1` = app
    }

    /**
     * Stores values in plain positional order. This matches branches that read f$0, f$1 and f$2 as
     * their first to third parameters, such as 8, 16 and 26.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
        `f$2` = third
    }
}
