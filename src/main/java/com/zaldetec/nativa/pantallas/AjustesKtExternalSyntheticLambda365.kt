/*
 * Holds six captured values for a no-argument action and routes them to one of six bodies in
 * AjustesKt, EnTele, MandoTeleKt, AjustesSeguimientoKt, PerfilesKt or QuitarAddonKt. All slots are
 * typed Any?, so each id reads the same six fields as different types. For example, f$0 is an
 * Actualizaciones under id 0, an App under ids 1, 4 and 5, a LongArray under 2 and a
 * ClavePendiente under 3. Two constructors fix ids 2 and 4 and reorder the slots, while the
 * general one takes the id and stores values in order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

// Forwards to the lambda body selected by $r8$classId; the captured values share the f$ slots.
class `AjustesKt$$ExternalSyntheticLambda365` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$5`: Any?

    constructor(firstState: MutableState<*>?, secondState: MutableState<*>?, longArray: LongArray?, thirdState: MutableState<*>?, tele: ControlTele?, app: App?) {
        // The LongArray goes to f$0 and the two states to f$1 and f$2. The id 2 branch reads f$1,
        // f$2, f$0, so MandoTeleKt receives them in this constructor's parameter order.
        this.`$r8$classId` = 2
        this.`f$1` = firstState
        this.`f$2` = secondState
        this.`f$0` = longArray
        this.`f$3` = thirdState
        this.`f$4` = tele
        this.`f$5` = app
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            // Id 0 casts all five slots after f$0 to MutableState, so whoever builds it must place
            // states in each of them.
            0 -> AjustesKt.`$r8$lambda$3Gsaf_u13AyzaffQS_x3avD31gY`(this.`f$0` as Actualizaciones?, this.`f$1` as MutableState<*>?, this.`f$2` as MutableState<*>?, this.`f$3` as MutableState<*>?, this.`f$4` as MutableState<*>?, this.`f$5` as MutableState<*>?)
            1 -> `EnTele$enviarCanal$3`.`$r8$lambda$ZNaL0xfuh5p8KdoQKXavqBX2ZqY`(this.`f$0` as App?, this.`f$1` as EnTeleBasica.TeleCast?, this.`f$2` as Function1<*, *>?, this.`f$3` as Function0<*>?, this.`f$4` as Function0<*>?, this.`f$5` as String?)
            2 -> `MandoTeleKt$Mando$2$1$3$2$1`.`$r8$lambda$q1X8DOM8F_uwd4NlSx1nG6rNEBQ`(this.`f$1` as MutableState<*>?, this.`f$2` as MutableState<*>?, this.`f$0` as LongArray?, this.`f$3` as MutableState<*>?, this.`f$4` as ControlTele?, this.`f$5` as App?)
            3 -> AjustesSeguimientoKt.`$r8$lambda$Q2Hcala_O83jbzRDxw9PNcTLhkk`(this.`f$0` as ClavePendiente?, this.`f$1` as ClavePendiente?, this.`f$2` as String?, this.`f$3` as App?, this.`f$4` as String?, this.`f$5` as Function0<*>?)
            4 -> PerfilesKt.`$r8$lambda$30QAUHu9B9VAcJAIe5sebp08Ehw`(this.`f$0` as App?, this.`f$3` as Perfil?, this.`f$1` as MutableState<*>?, this.`f$2` as MutableState<*>?, this.`f$4` as CoroutineScope?, this.`f$5` as Animatable<*, *>?)
            else -> QuitarAddonKt.`$r8$lambda$YDIDTiQxjrA_4jQO1RjObZc6oyg`(this.`f$0` as App?, this.`f$1` as String?, this.`f$2` as String?, this.`f$3` as List<*>?, this.`f$4` as Function0<*>?, this.`f$5` as String?)
        }
    }

    /**
     * The Perfil goes to f$3 and the two states to f$1 and f$2. The id 4 branch reads f$0, f$3,
     * f$1, f$2, f$4, f$5, so PerfilesKt gets the App, Perfil, states, scope and animatable in
     * parameter order.
     */
    constructor(app: App?, perfil: Perfil?, firstState: MutableState<*>?, secondState: MutableState<*>?, scope: CoroutineScope?, animatable: Animatable<*, *>?) {
        this.`$r8$classId` = 4
        this.`f$0` = app
        this.`f$3` = perfil
        this.`f$1` = firstState
        this.`f$2` = secondState
        this.`f$4` = scope
        this.`f$5` = animatable
    }

    /**
     * Slots follow parameter order and classId is used as given, so the caller must match the
     * value types to that branch; any id outside 0 to 4 reaches QuitarAddonKt.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, sixth: Any?, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$1` = second
        this.`f$2` = third
        this.`f$3` = fourth
        this.`f$4` = fifth
        this.`f$5` = sixth
    }
}
