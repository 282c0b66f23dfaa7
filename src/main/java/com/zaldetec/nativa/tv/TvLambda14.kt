/*
 * Carries three captured values into one of nine bodies chosen by classId, and passes the call
 * argument last. Two constructors fill the same fields: one fixed to id 4 and one that takes any
 * id. Ids beyond 0 to 7 reach Xtream.lambdaLeerElemento with the argument uncast.
 */
package com.zaldetec.nativa.tv

import androidx.compose.ui.geometry.Offset
import com.zaldetec.nativa.ui.App

// Función de un argumento con tres valores capturados; classId elige el cuerpo.
class TvLambda14 : Function1<Any?, Any?> {
    val classId: Int
    val captured0: Any
    val captured1: Any
    val captured2: Any

    /**
     * Stores the list in captured0, App in captured1 and FuenteTv in captured2, and the id-4
     * branch reads them back in FuenteTv, list, App order, so this constructor and that branch
     * must change together.
     */
    constructor(p0: App, p1: FuenteTv, p2: List<*>) {
        classId = 4; captured0 = p2; captured1 = p0; captured2 = p1
    }

    /**
     * Callers must pass the captured values in the exact order the chosen branch casts them,
     * because a mismatch only shows up as a ClassCastException at invoke time.
     */
    constructor(captured0: Any, captured1: Any, captured2: Any, classId: Int) {
        this.classId = classId
        this.captured0 = captured0
        this.captured1 = captured1
        this.captured2 = captured2
    }

    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> Tv.lambdaEscribirCanalM3u(captured0 as kotlin.jvm.internal.Ref.IntRef, captured1 as BaseTv.Escritura, captured2 as FuenteTv, p0 as CanalM3u)
            1 -> ListaVentanaKtGestoAnonymous1.lambdaArrastre(captured0 as FloatArray, captured1 as androidx.compose.ui.input.pointer.util.VelocityTracker, captured2 as androidx.compose.runtime.MutableState<*>, p0 as Offset)
            // The Long argument arrives boxed, and the cast unboxes it.
            2 -> ListaVentanaKtGestoAnonymous2.lambdaFotograma(captured0 as kotlin.jvm.internal.Ref.LongRef, captured1 as FloatArray, captured2 as kotlin.jvm.internal.Ref.FloatRef, p0 as Long)
            3 -> AddonsTv.lambdaEscribir(captured0 as List<*>, captured1 as String, captured2 as Function1<*, *>, p0 as BaseTv.Escritura)
            4 -> AjustesTvKt.lambdaElegirOpcion(captured2 as FuenteTv, captured0 as List<*>, captured1 as com.zaldetec.nativa.ui.App, p0 as Int)
            5 -> EncimaDelDirectoKt.lambdaElegirIndice(captured0 as kotlin.jvm.internal.Ref.BooleanRef, captured1 as com.zaldetec.nativa.ui.App, captured2 as Function1<*, *>, p0 as Int)
            6 -> EncimaDelDirectoKt.lambdaElegirTexto(captured0 as List<*>, captured1 as com.zaldetec.nativa.ui.App, captured2 as androidx.compose.runtime.MutableState<*>, p0 as String)
            7 -> MisListasUiKt.lambdaMoverCanal(captured0 as LongArray, captured1 as MiLista, captured2 as com.zaldetec.nativa.ui.App, p0 as Int)
            else -> Xtream.lambdaLeerElemento(captured0 as kotlin.jvm.internal.Ref.IntRef, captured1 as Function1<*, *>, captured2 as Map<*, *>, p0)
        }
    }
}
