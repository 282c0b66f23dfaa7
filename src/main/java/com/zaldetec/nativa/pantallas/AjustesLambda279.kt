/*
 * Supplies four composable bodies through one three-argument function that takes a layout scope, a
 * Composer and an Int. App sits in its own typed field, and the other seven captured values share
 * untyped slots whose meaning depends on classId. Each constructor therefore places its arguments
 * where the selected body's casts expect them. Bodies 0 and 2 take a RowScope, body 1 a
 * ColumnScope and the default a FlowRowScope.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

// One class holds four captured lambdas; classId selects which body runs.
class AjustesLambda279 : (Any?, Any?, Any?) -> Any? {
    val classId: Int
    val app: App
    /**
     * first to seventh are reused across bodies. For 0 they hold a Cuenta and six MutableStates,
     * and for 1 two lists, a Function1, a JSONObject, two Function0 and a String. For 2 and 3 they
     * hold the item in first, five states and extra in seventh.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?
    val seventh: Any?

    private constructor(classId: Int, app: App, first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, sixth: Any?, seventh: Any?) {
        this.classId = classId
        this.app = app
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
        this.seventh = seventh
    }

    /**
     * Selects body 0: cuenta goes to first, modo, erBusy, erQr, erDevId and erUserCode go to
     * second through sixth, and erIntervalo goes to seventh.
     */
    constructor(vm: App, modo: MutableState<*>, erBusy: MutableState<*>, erQr: MutableState<*>, erDevId: MutableState<*>, erUserCode: MutableState<*>, cuenta: Cuenta, erIntervalo: MutableState<*>) : this(0, vm, cuenta, modo, erBusy, erQr, erDevId, erUserCode, erIntervalo)

    /**
     * Serves bodies 2 and 3: item goes to first and extra to seventh, so pass a Cuenta with a
     * String for classId 2 or a Perfil with a Function1 for 3, or the casts in invoke throw.
     */
    constructor(vm: App, item: Any?, extra: Any?, modo: MutableState<*>, erBusy: MutableState<*>, erQr: MutableState<*>, erDevId: MutableState<*>, erUserCode: MutableState<*>, classId: Int) : this(classId, vm, item, modo, erBusy, erQr, erDevId, erUserCode, extra)

    /**
     * Selects body 1; here the App arrives as dbCuentas, while vm and enCuentas are the two lists
     * placed in first and second.
     */
    constructor(vm: SnapshotStateList<*>, enCuentas: SnapshotStateList<*>, dbCuentas: App, cuentas: Function1<*, *>, info: JSONObject, firstAction: Function0<*>, secondAction: Function0<*>, cuentaToBorrar: String) : this(1, dbCuentas, vm, enCuentas, cuentas, info, firstAction, secondAction, cuentaToBorrar)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (classId) {
            0 -> AjustesKt.r8Lambda_d0HTjsBhDehE7xpCfWRu5BRhW3o(
                app,
                first as Cuenta,
                second as MutableState<*>,
                third as MutableState<*>,
                fourth as MutableState<*>,
                fifth as MutableState<*>,
                sixth as MutableState<*>,
                seventh as MutableState<*>,
                p1 as RowScope,
                p2 as Composer,
                p3 as Int
            )
            // This body takes app third, after the two lists, whereas the other bodies take it
            // first.
            1 -> EnTeleEnviarCanal3.r8Lambda_4_s96URB09AMW6xakpcN2tmpczU(
                first as SnapshotStateList<*>,
                second as SnapshotStateList<*>,
                app,
                third as Function1<*, *>,
                fourth as JSONObject,
                fifth as Function0<*>,
                sixth as Function0<*>,
                seventh as String,
                p1 as ColumnScope,
                p2 as Composer,
                p3 as Int
            )
            // Forwards seventh, the String, right after the Cuenta and ahead of the five states.
            2 -> AjustesKt.r8Lambda_yMq13OlIAXYj7E33NtbYYyYQKBM(
                app,
                first as Cuenta,
                seventh as String,
                second as MutableState<*>,
                third as MutableState<*>,
                fourth as MutableState<*>,
                fifth as MutableState<*>,
                sixth as MutableState<*>,
                p1 as RowScope,
                p2 as Composer,
                p3 as Int
            )
            else -> PerfilesKt.r8Lambda_kiZaOd8juFXph8gTjd6g4GJgHQU(
                app,
                first as Perfil,
                seventh as Function1<*, *>,
                second as MutableState<*>,
                third as MutableState<*>,
                fourth as MutableState<*>,
                fifth as MutableState<*>,
                sixth as MutableState<*>,
                p1 as FlowRowScope,
                p2 as Composer,
                p3 as Int
            )
        }
}
