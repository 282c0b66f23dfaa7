/*
 * Packs up to three captured values with an integer id and, when called with a Composer and an
 * Int, sends them to one of seventeen static functions chosen by that id. The constructors only
 * decide which slot each value lands in and, for two of them, fix the id. invoke then reads the
 * slots back in the order the chosen target expects. A value stored in the wrong slot for its id
 * fails at the cast inside invoke with a ClassCastException, not at construction.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred

class `EnTele$$ExternalSyntheticLambda0` : Function2<Any?, Any?, Any?> {
    /**
     * Chooses the branch in invoke. Values 0 to 15 each have their own branch, and any other
     * value, 16 or otherwise, reaches the SeccionesKt call.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * The three slots are untyped so that one class can serve every branch. Each branch casts them
     * back to the types its target needs.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?

    constructor(o: Any?, o1: Any?, o2: Any?, i: Int) {
        // Stores the values in argument order, so a caller must pass them in the slot order the
        // branch for i reads.
        this.`$r8$classId` = i
        this.`f$0` = o
        this.`f$1` = o1
        this.`f$2` = o2
    }

    constructor(app: App?, s: String?, s1: String?) {
        // The id is fixed at 9, and the App goes last, into f$2. Branch 9 reads f$2 first, so the
        // target still receives (app, s, s1) in the order they were given here.
        this.`$r8$classId` = 9
        this.`f$0` = s
        this.`f$1` = s1
        this.`f$2` = app
    }

    constructor(app: App?, o: Any?, o1: Any?, i: Int) {
        this.`$r8$classId` = i
        // Like the String constructor, but with a caller-chosen id. It serves branches 4, 10 and
        // 14, which read f$2 second and f$1 third, so the target gets (first value, app, second
        // value).
        this.`f$0` = o
        this.`f$1` = o1
        this.`f$2` = app
    }

    constructor(estreno: Estreno?, s: String?, app: App?) {
        // The id is fixed at 13. The Estreno goes into f$1 and the String into f$0, and branch 13
        // reads f$1 before f$0, so the target receives (estreno, s, app).
        this.`$r8$classId` = 13
        this.`f$1` = estreno
        this.`f$0` = s
        this.`f$2` = app
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        // o and o1 arrive as a Composer and an Int. The Int cast fails on a null o1, and every
        // branch also fails if a slot holds a value of another type.
        return when (this.`$r8$classId`) {
            0 -> EnTele.`$r8$lambda$_y823Ovi_cLruww7pR8ltY_4jn8`(this.`f$0` as String?, this.`f$1` as Function0<*>?, this.`f$2` as App?, o as Composer?, o1 as Int)
            1 -> `AvisosTorrentKt$avisoTorrent$4$1`.`$r8$lambda$LQVuZVoJkenH880hU9N_EqQ9J_g`(this.`f$0` as Medidas?, this.`f$1` as CompletableDeferred<*>?, this.`f$2` as App?, o as Composer?, o1 as Int)
            2 -> AjustesKt.`$r8$lambda$QP1mwR1BUTaBcAHF8tQYsBW2i2Q`(this.`f$0` as ArrayList<*>?, this.`f$1` as Navegador?, this.`f$2` as List<*>?, o as Composer?, o1 as Int)
            3 -> AjustesKt.`$r8$lambda$TLlZENO1KOD0bfu0feyQMqg0rtU`(this.`f$0` as ArrayList<*>?, this.`f$1` as Triple<*, *, *>?, this.`f$2` as MutableState<*>?, o as Composer?, o1 as Int)
            // Reads f$2 before f$1, matching the App-taking constructor, which puts App in f$2.
            4 -> AjustesKt.`$r8$lambda$gzUMAI23HeB5Wq7jrspdHK4lq3U`(this.`f$0` as List<*>?, this.`f$2` as App?, this.`f$1` as Progreso?, o as Composer?, o1 as Int)
            5 -> AjustesKt.`$r8$lambda$Wfwt0bKN5lwrxzJHLpkkSWT_klI`(this.`f$0` as MutableState<*>?, this.`f$1` as MutableState<*>?, this.`f$2` as MutableState<*>?, o as Composer?, o1 as Int)
            6 -> AjustesKt.`$r8$lambda$d669ta8_kY_SNhKug0fHQTHCv0o`(this.`f$0` as String?, this.`f$1` as Function2<*, *, *>?, this.`f$2` as ImageVector?, o as Composer?, o1 as Int)
            7 -> AjustesKt.`$r8$lambda$_hPyv28ldwkqH_EGai1Lw_aF8GM`(this.`f$0` as Addons?, this.`f$1` as AddonPuesto?, this.`f$2` as App?, o as Composer?, o1 as Int)
            8 -> AjustesKt.`$r8$lambda$dRB8icpsVY9Mk9pAw5jLrmPW24E`(this.`f$0` as BuscarConIa?, this.`f$1` as BuscarConIa.Proveedor?, this.`f$2` as MutableState<*>?, o as Composer?, o1 as Int)
            9 -> AjustesKt.`$r8$lambda$2XKG6pSOzP_WUSUmxaVe5CyKWso`(this.`f$2` as App?, this.`f$0` as String?, this.`f$1` as String?, o as Composer?, o1 as Int)
            10 -> AvisosTorrentKt.`$r8$lambda$PCQOarIEqdtuMNNIdCIU95tAZE8`(this.`f$0` as Medidas?, this.`f$2` as App?, this.`f$1` as AceStream.Ref?, o as Composer?, o1 as Int)
            11 -> BuscarBibliotecaKt.`$r8$lambda$rrdTGKAcoGMLToKK_U46vB346Ik`(this.`f$0` as List<*>?, this.`f$1` as MutableIntState?, this.`f$2` as App?, o as Composer?, o1 as Int)
            12 -> ColeccionDentroKt.`$r8$lambda$Suu_bujZz9juNs4rXlmPeIz7sgM`(this.`f$0` as ColeccionConf?, this.`f$1` as Obra?, this.`f$2` as App?, o as Composer?, o1 as Int)
            13 -> EstrenosKt.`$r8$lambda$mrqlltRd_NW5zA6oBLhg_w90SR4`(this.`f$1` as Estreno?, this.`f$0` as String?, this.`f$2` as App?, o as Composer?, o1 as Int)
            14 -> InicioKt.`$r8$lambda$iNnPP3qg82qdZh_8ChHPCELmUvM`(this.`f$0` as HuecoCabecera?, this.`f$2` as App?, this.`f$1` as Ref.ObjectRef<*>?, o as Composer?, o1 as Int)
            // Branch 15 is the only one where no slot is read as App. It takes a ScrollState and
            // two MutableIntState values.
            15 -> PerfilesKt.`$r8$lambda$w9qNu5XZR1ufceMn0q_6ziR5Zvw`(this.`f$0` as ScrollState?, this.`f$1` as MutableIntState?, this.`f$2` as MutableIntState?, o as Composer?, o1 as Int)
            else -> SeccionesKt.`$r8$lambda$IOJTP4mo36aPJTvzp469t7vugo0`(this.`f$0` as Obra?, this.`f$1` as Cabecera?, this.`f$2` as App?, o as Composer?, o1 as Int)
        }
    }
}
