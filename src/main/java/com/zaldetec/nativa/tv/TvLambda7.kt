package com.zaldetec.nativa.tv

// Función sin argumentos con un valor capturado; classId elige el cuerpo.
class TvLambda7(
    val classId: Int,
    val captured0: Any,
) : Function0<Any?> {
    /**
     * Any classId outside 0–2 falls to the else branch. That branch expects a DirectoAbierto
     * capture.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> Tv.lambdaCabeceras(captured0 as Map<*, *>)
            1 -> GuiaTvKt.lambdaCerrar(captured0 as GuiaTvKtLambda21)
            2 -> PantallaTvKt.lambdaCerrarGuia(captured0 as GuiaTvKtLambda21)
            else -> ReproductorTvKt.lambdaCerrarDirecto(captured0 as DirectoAbierto)
        }
    }
}
