package com.zaldetec.nativa.pantallas

// Lambda compartida: classId elige cuál de los dos cuerpos se ejecuta.
class AjustesLambda0(
    val classId: Int,
    val list: List<*>,
    val text: String,
) : () -> Unit {
    /**
     * Any classId other than 0 runs the alternate action with the same text and list.
     */
    override fun invoke() = when (classId) {
        0 -> ajustesAccionLista(text, list)
        else -> ajustesAccionListaAlterna(text, list)
    }
}
