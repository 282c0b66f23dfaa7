/*
 * Captures two Floats, a Medidas, a ConfCatalogos, an App and several state holders, then forwards
 * a Composer and an Int to one of two AjustesCatalogosKt calls. Each of the two constructors fixes
 * the id. Fields f$6 and f$7 hold different types depending on the constructor: id 0 stores two
 * MutableState objects there. Id 1 stores a Catalogo in f$6 and a MutableIntState in f$7. invoke
 * casts these fields back according to the id, so the id must never disagree with what the
 * constructor put there.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

class `AjustesCatalogosKt$$ExternalSyntheticLambda108` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: Float
    @JvmField
    val `f$1`: Medidas?
    @JvmField
    val `f$6`: Any?
    @JvmField
    val `f$4`: App?
    @JvmField
    val `f$7`: MutableState<*>?
    @JvmField
    val `f$3`: Float
    @JvmField
    val `f$5`: MutableState<*>?
    @JvmField
    val `f$2`: ConfCatalogos?

    constructor(
        firstSize: Float,
        medidas: Medidas?,
        catalogo: Catalogo?,
        app: App?,
        mutableIntState: MutableIntState?,
        secondSize: Float,
        mutableState: MutableState<*>?,
        confCatalogos: ConfCatalogos?,
    ) {
        // Argument order at the call matches this constructor's parameter order. For example,
        // mutableIntState is stored in f$7 and is passed fifth, after app.
        this.`$r8$classId` = 1
        this.`f$0` = firstSize
        this.`f$1` = medidas
        this.`f$6` = catalogo
        this.`f$4` = app
        this.`f$7` = mutableIntState
        this.`f$3` = secondSize
        this.`f$5` = mutableState
        this.`f$2` = confCatalogos
    }

    constructor(
        firstSize: Float,
        medidas: Medidas?,
        confCatalogos: ConfCatalogos?,
        secondSize: Float,
        app: App?,
        mutableState: MutableState<*>?,
        secondState: MutableState<*>?,
        thirdState: MutableState<*>?,
    ) {
        this.`$r8$classId` = 0
        this.`f$0` = firstSize
        this.`f$1` = medidas
        this.`f$2` = confCatalogos
        this.`f$3` = secondSize
        this.`f$4` = app
        this.`f$5` = mutableState
        this.`f$6` = secondState
        this.`f$7` = thirdState
    }

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                // This cast undoes the Any? typing of f$6. It only succeeds because the id 0
                // constructor stored a MutableState there.
                val state = `f$6` as MutableState<*>?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$yiJUUZJ_E3b8RUIJU0W_LOx2sTg`(
                    `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, state, `f$7`, composer, intValue
                )
            }
            else -> {
                // Relies on the id 1 constructor having put a Catalogo in f$6 and a
                // MutableIntState in f$7. With a mismatched id, these casts throw
                // ClassCastException.
                val catalogo = `f$6` as Catalogo?
                val state = `f$7` as MutableIntState?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$Oj9zjRu0mWM4iDHLHMia82Mkw9s`(
                    `f$0`, `f$1`, catalogo, `f$4`, state, `f$3`, `f$5`, `f$2`, composer, intValue
                )
            }
        }
    }
}
