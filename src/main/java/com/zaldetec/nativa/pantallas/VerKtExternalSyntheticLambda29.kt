/*
 * Bundles eight different three-argument callbacks into one class. Each constructor writes a case
 * number into `$r8$classId` and spreads its seven captured values over the slots `f$0` to `f$6`.
 * invoke switches on that number, casts the slots back to the types that case expects, and
 * forwards them with the three call arguments to one function in VerKt, AjustesKt, ColeccionesKt,
 * SeccionesKt, MisListasUiKt or PantallaTvKt. Which slot holds which value differs per case, so a
 * constructor and its invoke branch must be changed together. Every constructor puts the App in
 * `f$3`.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.tv.MiLista
import com.zaldetec.nativa.tv.MisListasUiKt
import com.zaldetec.nativa.tv.PantallaTvKt
import com.zaldetec.nativa.tv.VentanaLista
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda compartida de tres argumentos: cada constructor fija su caso y los valores
 * capturados, que invoke reenvía a la lambda de origen correspondiente.
 */
class `VerKt$$ExternalSyntheticLambda29` : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Set only by the constructors, to a value from 0 to 7. invoke has explicit branches for 0 to
     * 6, and the else branch handles 7.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * The slots are untyped and their meaning depends on the case. For example, `f$0` holds
     * Medidas in cases 4 and 5, a Cuenta in cases 2 and 3, and a LongArray in case 6. Reading a
     * slot with the wrong cast in invoke throws ClassCastException.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$3`: App?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$5`: Any?
    @JvmField val `f$6`: Any?

    constructor(cabecera: Cabecera?, hueco: HuecoCabecera?, app: App?, medidas: Medidas?,
                texto1: String?, texto2: String?, lista: List<*>?) {
        // Case 5 stores values in a different order from its parameters. medidas, the fourth
        // parameter, goes to `f$0` because invoke passes `f$0` first as Medidas.
        `$r8$classId` = 5
        `f$0` = medidas
        `f$3` = app
        `f$1` = cabecera
        `f$2` = texto1
        `f$4` = hueco
        `f$5` = texto2
        `f$6` = lista
    }

    /**
     * p1 is the layout scope (ColumnScope in cases 0 and 4 to 7, RowScope in cases 1 to 3), p2 is
     * the Composer, and p3 is cast to a non-null Int and passed on unchanged.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (`$r8$classId`) {
        // Case 0 comes from the ArrayList constructor. It passes the slots in plain `f$0` to `f$6`
        // order, apart from `f$3` carrying the App.
        0 -> VerKt.`$r8$lambda$X8V_Oy_YyXX7xgaOJoFQCa5vLlw`(`f$0` as ArrayList<*>?, `f$1` as Enlaces.EnVivo?,
            `f$2` as String?, `f$3`, `f$4` as QueVer?, `f$5` as Function1<*, *>?, `f$6` as MutableState<*>?,
            p1 as ColumnScope?, p2 as Composer?, p3 as Int)
        // Case 1 reads `f$6` before `f$0` because that constructor stored its first MutableState
        // in `f$6`, so the states reach AjustesKt in the order they were given.
        1 -> AjustesKt.`$r8$lambda$VPX3dAgCf6jVBtoNx7OMFsz_BSw`(`f$3`, `f$6` as MutableState<*>?,
            `f$0` as MutableState<*>?, `f$1` as MutableState<*>?, `f$2` as MutableState<*>?,
            `f$4` as MutableState<*>?, `f$5` as MutableState<*>?, p1 as RowScope?, p2 as Composer?, p3 as Int)
        // Case 2 is the only Ajustes case carrying a Function0, which is stored in `f$1`.
        2 -> AjustesKt.`$r8$lambda$WXm6VFMUrw_z_F0n_7bHWmZqqBw`(`f$3`, `f$0` as Cuenta?, `f$1` as Function0<*>?,
            `f$6` as MutableState<*>?, `f$2` as MutableState<*>?, `f$4` as MutableState<*>?,
            `f$5` as MutableState<*>?, p1 as RowScope?, p2 as Composer?, p3 as Int)
        3 -> AjustesKt.`$r8$lambda$1x_UaTrZOvAb9_uATXUFnLAW1n0`(`f$3`, `f$0` as Cuenta?, `f$6` as MutableState<*>?,
            `f$1` as MutableState<*>?, `f$2` as MutableState<*>?, `f$4` as MutableState<*>?,
            `f$5` as MutableState<*>?, p1 as RowScope?, p2 as Composer?, p3 as Int)
        // Case 4 passes the CoroutineScope from `f$4` and the ColeccionConf from `f$5` ahead of
        // the App, matching the order of the constructor's own parameters.
        4 -> ColeccionesKt.`$r8$lambda$JQs_k24QAhpV92ocpus7oFgCty0`(`f$0` as Medidas?, `f$1` as EstadoColeccion?,
            `f$2` as String?, `f$4` as CoroutineScope?, `f$5` as ColeccionConf?, `f$3`, `f$6` as Cabecera?,
            p1 as ColumnScope?, p2 as Composer?, p3 as Int)
        5 -> SeccionesKt.`$r8$lambda$qHrEFOoQqlxZQEKgKoSrZS_bVio`(`f$0` as Medidas?, `f$3`, `f$1` as Cabecera?,
            `f$2` as String?, `f$4` as HuecoCabecera?, `f$5` as String?, `f$6` as List<*>?,
            p1 as ColumnScope?, p2 as Composer?, p3 as Int)
        // Case 6 passes `f$6` then `f$5`, which is estado1 then estado2 as the constructor stored
        // them.
        6 -> MisListasUiKt.`$r8$lambda$cbrTqLM9EX5hm_z1bMnmnkAeHak`(`f$0` as LongArray?, `f$1` as VentanaLista?,
            `f$2` as MiLista?, `f$3`, `f$4` as Medidas?, `f$6` as MutableState<*>?, `f$5` as MutableState<*>?,
            p1 as ColumnScope?, p2 as Composer?, p3 as Int)
        else -> PantallaTvKt.`$r8$lambda$W6f81xToYHB5E_jcxn_GUlZfk5k`(`f$3`, `f$2` as String?, `f$0` as String?,
            `f$1` as LongArray?, `f$4` as VentanaLista?, `f$5` as Medidas?, `f$6` as State<*>?,
            p1 as ColumnScope?, p2 as Composer?, p3 as Int)
    }

    /**
     * The seven-MutableState overload differs from the one below only in its last two parameter
     * types (Cuenta and Function0 there). Changing a parameter type can therefore silently pick a
     * different case.
     */
    constructor(app: App?, estado1: MutableState<*>?, estado2: MutableState<*>?, estado3: MutableState<*>?,
                estado4: MutableState<*>?, estado5: MutableState<*>?, estado6: MutableState<*>?) {
        `$r8$classId` = 1
        `f$3` = app
        `f$6` = estado1
        `f$0` = estado2
        `f$1` = estado3
        `f$2` = estado4
        `f$4` = estado5
        `f$5` = estado6
    }

    constructor(app: App?, estado1: MutableState<*>?, estado2: MutableState<*>?, estado3: MutableState<*>?,
                estado4: MutableState<*>?, cuenta: Cuenta?, accion: Function0<*>?) {
        `$r8$classId` = 2
        `f$3` = app
        `f$0` = cuenta
        `f$1` = accion
        `f$6` = estado1
        `f$2` = estado2
        `f$4` = estado3
        `f$5` = estado4
    }

    /**
     * Differs from the case 2 constructor in where Cuenta appears, third here and sixth there.
     */
    constructor(app: App?, estado1: MutableState<*>?, cuenta: Cuenta?, estado2: MutableState<*>?,
                estado3: MutableState<*>?, estado4: MutableState<*>?, estado5: MutableState<*>?) {
        `$r8$classId` = 3
        `f$3` = app
        `f$0` = cuenta
        `f$6` = estado1
        `f$1` = estado2
        `f$2` = estado3
        `f$4` = estado4
        `f$5` = estado5
    }

    /**
     * Case 7 has no explicit branch and is handled by the else of invoke. texto1 goes to `f$2` and
     * texto2 to `f$0`, and invoke reads them in that order.
     */
    constructor(app: App?, texto1: String?, texto2: String?, ids: LongArray?, ventana: VentanaLista?,
                medidas: Medidas?, estado: State<*>?) {
        `$r8$classId` = 7
        `f$3` = app
        `f$2` = texto1
        `f$0` = texto2
        `f$1` = ids
        `f$4` = ventana
        `f$5` = medidas
        `f$6` = estado
    }

    constructor(medidas: Medidas?, coleccion: EstadoColeccion?, texto: String?, scope: CoroutineScope?,
                conf: ColeccionConf?, app: App?, cabecera: Cabecera?) {
        `$r8$classId` = 4
        `f$0` = medidas
        `f$1` = coleccion
        `f$2` = texto
        `f$4` = scope
        `f$5` = conf
        `f$3` = app
        `f$6` = cabecera
    }

    constructor(lista: ArrayList<*>?, enVivo: Enlaces.EnVivo?, texto: String?, app: App?, queVer: QueVer?,
                accion: Function1<*, *>?, estado: MutableState<*>?) {
        `$r8$classId` = 0
        `f$0` = lista
        `f$1` = enVivo
        `f$2` = texto
        `f$3` = app
        `f$4` = queVer
        `f$5` = accion
        `f$6` = estado
    }

    constructor(ids: LongArray?, ventana: VentanaLista?, miLista: MiLista?, app: App?, medidas: Medidas?,
                estado1: MutableState<*>?, estado2: MutableState<*>?) {
        `$r8$classId` = 6
        `f$0` = ids
        `f$1` = ventana
        `f$2` = miLista
        `f$3` = app
        `f$4` = medidas
        `f$6` = estado1
        `f$5` = estado2
    }
}
