/*
 * Keeps one captured value and pairs it with the call argument for the body chosen by classId. Ids
 * beyond 0 to 9 go to Xtream.lambdaAgregarCategoria with a LinkedHashMap and an uncast argument.
 */
package com.zaldetec.nativa.tv

import androidx.compose.ui.geometry.Offset

// Función de un argumento con un valor capturado; classId elige el cuerpo.
class TvLambda10(
    val classId: Int,
    val captured0: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> Tv.lambdaProgreso(captured0 as FuenteTv, p0 as Int)
            1 -> GuiaTvKtPantallaGuiaAnonymous.lambdaArrastre(captured0 as FloatArray, p0 as Offset)
            2 -> ReproductorTvKtPantallaDirectoAnonymous12.lambdaArrastre(captured0 as kotlin.jvm.internal.Ref.FloatRef, p0 as Offset)
            3 -> AjustesTvKt.lambdaEfecto(captured0 as BooleanArray, p0 as androidx.compose.runtime.DisposableEffectScope)
            // Unlike the other ids, this body takes the call argument first and the captured set
            // second.
            4 -> Canales.lambdaContiene(p0 as String, captured0 as Set<*>)
            // The argument is passed uncast, so any value, null included, reaches the body, as it
            // also does in the else branch.
            5 -> LectorJson.lambdaAgregar(captured0 as ArrayList<*>, p0)
            6 -> MisListas.lambdaContieneCanal(captured0 as FilaCanal, p0 as MiLista)
            7 -> MisListasUiKt.lambdaAbrirLista(captured0 as kotlin.jvm.functions.Function1<*, *>, p0 as MiLista)
            8 -> ReproductorTvKt.lambdaCambiarCanal(captured0 as DirectoAbierto, p0 as Int)
            9 -> Tv.lambdaGuardarCabecera(captured0 as kotlin.jvm.internal.Ref.ObjectRef<*>, p0 as CabeceraM3u)
            else -> Xtream.lambdaAgregarCategoria(captured0 as LinkedHashMap<*, *>, p0)
        }
    }
}
