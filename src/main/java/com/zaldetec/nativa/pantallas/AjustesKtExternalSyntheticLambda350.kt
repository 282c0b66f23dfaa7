/*
 * Packs twelve captured values into one Compose content function of (composer, changed) and sends
 * them to one of two bodies: a settings body in AjustesKt or a section body in SeccionesKt. Each
 * constructor fixes $r8$classId and fills the same twelve f$ slots, but with different types. The
 * slot each constructor writes must therefore match the cast invoke applies for that id. A wrong
 * type in a slot, or a changed value that is not an Int, fails with an exception when invoke runs,
 * not when the object is built.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.Medidas

import kotlinx.coroutines.CoroutineScope

// Forwards to the lambda body selected by $r8$classId; the captured values share the f$ slots.
class `AjustesKt$$ExternalSyntheticLambda350` : Function2<Any?, Any?, Any?> {
    /**
     * Set to 1 by the constructor taking EstadoSeccion and Cabecera, and to 0 by the one taking
     * MutableState values; invoke sends any non-zero value to the SeccionesKt body.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * Typed Boolean under both ids and passed first to either body.
     */
    @JvmField val `f$0`: Boolean
    /**
     * Holds the App under both ids, although its place in the argument list differs: fifth for id
     * 0 and second otherwise.
     */
    @JvmField val `f$4`: App?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$6`: Any?
    @JvmField val `f$7`: Any?
    @JvmField val `f$8`: Any?
    @JvmField val `f$9`: Any?
    @JvmField val `f$11`: Any?
    @JvmField val `f$5`: Any?
    @JvmField val `f$1`: String?
    @JvmField val `f$10`: Any?

    constructor(
        flag: Boolean, app: App?, seccion: EstadoSeccion?, cabecera: Cabecera?, catalogo: Catalogo?,
        arriba: FilasArriba?, scope: ColumnScope?, hueco: HuecoCabecera?, medidas: Medidas?,
        secondCatalogo: Catalogo?, text: String?, coroutineScope: CoroutineScope?
    ) {
        // Id 1 reaches the else branch of invoke, so SeccionesKt receives these values.
        this.`$r8$classId` = 1
        this.`f$0` = flag
        this.`f$4` = app
        this.`f$2` = seccion
        this.`f$3` = cabecera
        this.`f$6` = catalogo
        this.`f$7` = arriba
        this.`f$8` = scope
        this.`f$9` = hueco
        this.`f$11` = medidas
        // The second Catalogo goes to f$5 and the CoroutineScope to f$10, not in slot order by
        // parameter; the id 1 branch reads them back from exactly those slots.
        this.`f$5` = secondCatalogo
        this.`f$1` = text
        this.`f$10` = coroutineScope
    }

    /**
     * Both branches cast composer to Composer and changed to Int before forwarding, alongside the
     * captured slots.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Id 0 reads f$5 as Cuenta and f$10 as Function0, the types the second constructor
            // stored there.
            0 -> AjustesKt.`$r8$lambda$WErqmvMFLaXQGNEq5wNr97jenf4`(this.`f$0`, this.`f$1`, this.`f$2` as MutableState<*>?, this.`f$3` as MutableState<*>?, this.`f$4`, this.`f$5` as Cuenta?, this.`f$6` as MutableState<*>?, this.`f$7` as MutableState<*>?, this.`f$8` as MutableState<*>?, this.`f$9` as MutableState<*>?, this.`f$10` as Function0<*>?, this.`f$11` as MutableState<*>?, composer as Composer?, changed as Int)
            else -> SeccionesKt.`$r8$lambda$aeuwpC3Omx0YTxR7pLkd2GlyOSo`(this.`f$0`, this.`f$4`, this.`f$2` as EstadoSeccion?, this.`f$3` as Cabecera?, this.`f$6` as Catalogo?, this.`f$7` as FilasArriba?, this.`f$8` as ColumnScope?, this.`f$9` as HuecoCabecera?, this.`f$11` as Medidas?, this.`f$5` as Catalogo?, this.`f$1`, this.`f$10` as CoroutineScope?, composer as Composer?, changed as Int)
        }
    }

    /**
     * Stores its parameters in slot order f$0 to f$11, which is also the argument order of the
     * AjustesKt body.
     */
    constructor(
        flag: Boolean, text: String?, firstState: MutableState<*>?, secondState: MutableState<*>?, app: App?,
        cuenta: Cuenta?, thirdState: MutableState<*>?, fourthState: MutableState<*>?, fifthState: MutableState<*>?,
        sixthState: MutableState<*>?, action: Function0<*>?, seventhState: MutableState<*>?
    ) {
        this.`$r8$classId` = 0
        this.`f$0` = flag
        this.`f$1` = text
        this.`f$2` = firstState
        this.`f$3` = secondState
        this.`f$4` = app
        this.`f$5` = cuenta
        this.`f$6` = thirdState
        this.`f$7` = fourthState
        this.`f$8` = fifthState
        this.`f$9` = sixthState
        this.`f$10` = action
        this.`f$11` = seventhState
    }
}
