/*
 * Holds two values fixed at construction and, on each call, gives them to the chosen body ahead of
 * the call argument. Any classId other than 0 to 5 reaches Tv.lambdaFiltrarClave, which needs
 * captured0 as a HashSet, captured1 as a Set and a String argument.
 */
package com.zaldetec.nativa.tv

import java.io.Reader

// Función de un argumento con dos valores capturados; classId elige el cuerpo.
class TvLambda1(
    val classId: Int,
    val captured0: Any,
    val captured1: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> Tv.lambdaLeerFuente(captured0 as FuenteTv, captured1 as Map<*, *>, p0 as Reader)
            1 -> LeerListas.lambdaAgregarCanal(captured0 as LeerListas.Contexto, captured1 as String, p0 as CanalM3u)
            2 -> AjustesTvKt.lambdaCambiarActiva(captured0 as FuenteTv, captured1 as com.zaldetec.nativa.ui.App, p0 as Boolean)
            // Star-projected casts check only the outer type, so the captured function's parameter
            // types are not verified here.
            3 -> MisListasUiKt.lambdaCrearLista(captured0 as com.zaldetec.nativa.ui.App, captured1 as kotlin.jvm.functions.Function1<*, *>, p0 as String)
            4 -> MisListasUiKt.lambdaAgregarCanal(captured0 as FilaCanal, captured1 as com.zaldetec.nativa.ui.App, p0 as MiLista)
            5 -> PantallaTvKt.lambdaElegirIndice(captured0 as List<*>, captured1 as Function0<*>, p0 as Int)
            else -> Tv.lambdaFiltrarClave(captured0 as HashSet<*>, captured1 as Set<*>, p0 as String)
        }
    }
}
