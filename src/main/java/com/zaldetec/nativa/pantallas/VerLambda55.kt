/*
 * Stores five untyped captures and a classId behind a three-argument function whose arguments are
 * a layout scope or Capa, a Composer and an Int. invoke casts the captures to the types expected
 * by the branch that classId selects and passes them ahead of the three arguments. Constructors
 * that fix their own classId place each parameter in the slot that branch reads. The two generic
 * constructors leave the pairing of slot order and classId to the caller.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Seguida
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Medidas
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Lámbda de tres argumentos (ámbito, Composer, Int) compartida: classId elige el cuerpo al que se despacha.
class VerLambda55 : (Any?, Any?, Any?) -> Any? {
    /**
     * Values 0 to 9 have branches; every other value reaches the last branch, which expects two
     * BooleanRef captures.
     */
    @JvmField val classId: Int
    /**
     * captured0 to captured4 carry no fixed type; their meaning comes from the branch that classId
     * selects.
     */
    @JvmField val captured0: Any?
    @JvmField val captured2: Any?
    @JvmField val captured1: Any?
    @JvmField val captured3: Any?
    @JvmField val captured4: Any?

    constructor(text: String, obra: Obra, app: App, queVer: QueVer, function: Function0<*>) {
        // Always classId 8: the text is read back from captured3 as the body's first parameter,
        // and the QueVer from captured0 as its fourth.
        this.classId = 8
        this.captured3 = text
        this.captured1 = obra
        this.captured2 = app
        this.captured0 = queVer
        this.captured4 = function
    }

    /**
     * The first argument is a Capa for branch 0 and the last branch, a ColumnScope for branch 6,
     * and a RowScope for the rest; a wrong type throws on the cast when invoked.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? =
        when (classId) {
            0 -> `$r8$lambda$eciEJt68KOSqr1z8catLt5HqCOc`(captured0 as QueVer, captured1 as Enlaces.EnVivo,
                captured2 as App, captured3 as String, captured4 as Function1<*, *>, first as Capa,
                second as Composer, third as Int)
            1 -> `EnTele$atender$1$dicho$1`.`$r8$lambda$Oes7tO_sGQQWmIcKpeTXdFrsVUc`(captured2 as App,
                captured3 as String, captured0 as String, captured1 as String, captured4 as JSONObject,
                first as RowScope, second as Composer, third as Int)
            2 -> `$r8$lambda$GsfDE2jAqpByCQxh1tsy_UfiPms`(captured0 as EstadoExplorar, captured1 as FiltrosExplorar,
                captured2 as Medidas, captured3 as CoroutineScope, captured4 as MutableState<*>, first as RowScope,
                second as Composer, third as Int)
            3 -> `$r8$lambda$My7LzbzEN1qq596AA5TA6iyT7cY`(captured0 as MutableState<*>, captured2 as App,
                captured1 as MutableState<*>, captured3 as Traslado, captured4 as Ref.BooleanRef, first as RowScope,
                second as Composer, third as Int)
            4 -> `$r8$lambda$YzA6doLrO0vcVhIKpgNDH6XScPM`(captured0 as ConfCatalogos, captured1 as Catalogo,
                captured3 as Seguida, captured2 as App, captured4 as Function1<*, *>, first as RowScope,
                second as Composer, third as Int)
            5 -> `$r8$lambda$7WBtOEHZyD1MKGv7uqCbjftCg8Y`(captured0 as Compartir.Leida, captured3 as String,
                captured1 as ConfCatalogos, captured2 as App, captured4 as Function1<*, *>, first as RowScope,
                second as Composer, third as Int)
            6 -> `$r8$lambda$k9iolLLV_zAwk69Wmq3kz9WHvu0`(captured0 as Function2<*, *, *>,
                captured1 as Function3<*, *, *, *>, captured2 as Function2<*, *, *>, captured3 as ScrollState,
                captured4 as Function4<*, *, *, *, *>, first as ColumnScope, second as Composer, third as Int)
            // captured0 is cast to Int here, so this branch can only be reached through a generic
            // constructor that put a boxed Int in the first slot.
            7 -> `$r8$lambda$X_p6xPv6h_X1BKKzpaXyI53osgc`(captured0 as Int, captured1 as List<*>, captured2 as App,
                captured3 as Function0<*>, captured4 as LocalDate, first as RowScope, second as Composer,
                third as Int)
            8 -> `$r8$lambda$kBnUIU_vR8aCpLnlU5iv6S6SKz8`(captured3 as String, captured1 as Obra, captured2 as App,
                captured0 as QueVer, captured4 as Function0<*>, first as RowScope, second as Composer, third as Int)
            9 -> `$r8$lambda$Rvtoaq6z3bdOicV7yiMVJTKQsTE`(captured0 as Perfil, captured2 as App,
                captured1 as CoroutineScope, captured3 as Animatable<*, *>, captured4 as MutableState<*>,
                first as RowScope, second as Composer, third as Int)
            else -> `$r8$lambda$P7fwXYG2j8ZwRPJRXNxPE7sB_yE`(captured3 as String, captured0 as Ref.BooleanRef,
                captured2 as App, captured1 as Ref.BooleanRef, captured4 as Function0<*>, first as Capa,
                second as Composer, third as Int)
        }

    constructor(leida: Compartir.Leida, text: String, catalogos: ConfCatalogos, app: App, function: Function1<*, *>) {
        // Always classId 5, with the text in captured3, which that branch passes as the body's
        // second parameter.
        this.classId = 5
        this.captured0 = leida
        this.captured3 = text
        this.captured1 = catalogos
        this.captured2 = app
        this.captured4 = function
    }

    constructor(catalogos: ConfCatalogos, catalogo: Catalogo, seguida: Seguida, app: App, function: Function1<*, *>) {
        // Always classId 4; the Seguida goes to captured3 and the App to captured2, and the branch
        // passes captured3 before captured2, so the body receives them in constructor order.
        this.classId = 4
        this.captured0 = catalogos
        this.captured1 = catalogo
        this.captured3 = seguida
        this.captured2 = app
        this.captured4 = function
    }

    constructor(app: App, text: String, secondText: String, thirdText: String, json: JSONObject) {
        // Always classId 1; the App goes to captured2 and the first text to captured3, which the
        // branch passes ahead of the other two texts.
        this.classId = 1
        this.captured2 = app
        this.captured3 = text
        this.captured0 = secondText
        this.captured1 = thirdText
        this.captured4 = json
    }

    /**
     * Fills captured0 to captured4 in argument order.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, classId: Int) {
        this.classId = classId
        this.captured0 = first
        this.captured1 = second
        this.captured2 = third
        this.captured3 = fourth
        this.captured4 = fifth
    }

    /**
     * App always lands in captured2, which every branch that takes an App reads; the four
     * remaining values go to captured0, captured1, captured3 and captured4.
     */
    constructor(classId: Int, app: App, first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.classId = classId
        this.captured0 = first
        this.captured2 = app
        this.captured1 = second
        this.captured3 = third
        this.captured4 = fourth
    }

    constructor(text: String, ref: Ref.BooleanRef, app: App, otherRef: Ref.BooleanRef, function: Function0<*>) {
        // Always classId 10, which falls to the final branch; captured0 and captured1 hold the two
        // BooleanRefs, with ref passed second and otherRef fourth.
        this.classId = 10
        this.captured3 = text
        this.captured0 = ref
        this.captured2 = app
        this.captured1 = otherRef
        this.captured4 = function
    }
}
