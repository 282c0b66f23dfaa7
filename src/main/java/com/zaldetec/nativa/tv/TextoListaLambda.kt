package com.zaldetec.nativa.tv

/** Lambda compartida: [tipo] elige la función de lista a la que se pasa el texto. */
class TextoListaLambda(
    val lista: MiLista,
    val tipo: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return when (tipo) {
            // Any tipo other than 0 goes to aplicarTextoALista. In both cases the argument must be
            // a String.
            0 -> actualizarListaConTexto(lista, p1 as String)
            else -> aplicarTextoALista(lista, p1 as String)
        }
    }
}
