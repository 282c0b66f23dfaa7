/*
 * Binds six captured values and the call argument to one of four bodies chosen by classId, and ids
 * beyond 0 to 2 reach MisListasUiKt.lambdaElegirCanal. The id-0 constructor stores values in field
 * order, while the general one shifts them, and invoke reverses that shift for every id but 0.
 */
package com.zaldetec.nativa.tv

import androidx.compose.ui.geometry.Offset
import java.io.Reader
import kotlin.jvm.internal.Ref

// Función de un argumento con seis valores capturados; classId elige el cuerpo.
class TvLambda6 : Function1<Any?, Any?> {
    val classId: Int
    val captured0: Any
    val captured1: Any
    val captured2: Any
    val captured3: Any
    val captured4: Any
    val captured5: Any

    /**
     * Fixes classId 0 and puts each argument in the field with the same number, which is the order
     * the id-0 branch reads.
     */
    constructor(p0: Ref.ObjectRef<*>, p1: Reader, p2: FuenteTv, p3: String, p4: Ref.ObjectRef<*>, p5: Ref.IntRef) {
        classId = 0; captured0 = p0; captured1 = p1; captured2 = p2; captured3 = p3; captured4 = p4; captured5 = p5
    }

    // El segundo argumento se guarda en captured4; los siguientes corren una posición.
    constructor(captured0: Any, captured4: Any, captured1: Any, captured2: Any, captured3: Any, captured5: Any, classId: Int) {
        // Example: TvLambda6(app, s1, s2, s3, s4, flags, 2) puts s1 in captured4 and s2 in
        // captured1. The id-2 branch passes captured0, captured4, captured1, so
        // lambdaArchivoElegido receives app, s1, s2 in the order given.
        this.classId = classId
        this.captured0 = captured0
        this.captured1 = captured1
        this.captured2 = captured2
        this.captured3 = captured3
        this.captured4 = captured4
        this.captured5 = captured5
    }

    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            // Id 0 reads captured0 to captured5 in plain order, so its values line up only when
            // built with the id-0 constructor.
            0 -> Tv.lambdaEscribirM3u(captured0 as Ref.ObjectRef<*>, captured1 as Reader, captured2 as FuenteTv, captured3 as String, captured4 as Ref.ObjectRef<*>, captured5 as Ref.IntRef, p0 as BaseTv.Escritura)
            1 -> ReproductorTvKtPantallaDirectoAnonymous11.lambdaToque(captured0 as androidx.compose.runtime.MutableState<*>, captured4 as androidx.compose.runtime.MutableState<*>, captured1 as androidx.compose.runtime.MutableState<*>, captured2 as androidx.compose.ui.focus.FocusRequester, captured3 as kotlinx.coroutines.CoroutineScope, captured5 as androidx.compose.ui.focus.FocusRequester, p0 as Offset)
            2 -> AjustesTvKt.lambdaArchivoElegido(captured0 as com.zaldetec.nativa.ui.App, captured4 as androidx.compose.runtime.MutableState<*>, captured1 as androidx.compose.runtime.MutableState<*>, captured2 as androidx.compose.runtime.MutableState<*>, captured3 as androidx.compose.runtime.MutableState<*>, captured5 as BooleanArray, p0 as android.net.Uri)
            else -> MisListasUiKt.lambdaElegirCanal(captured0 as MiLista, captured4 as LongArray, captured1 as com.zaldetec.nativa.ui.App, captured2 as androidx.compose.runtime.MutableState<*>, captured3 as VentanaLista, captured5 as androidx.compose.runtime.MutableIntState, p0 as Int)
        }
    }
}
