package com.zaldetec.nativa.pantallas

// Callback lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda50(
    val accion: Function2<*, *, *>,
    val texto: String,
    val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        // classId 0 runs accionConTexto0, and any other value runs accionConTexto1.
        return when (classId) {
            0 -> accionConTexto0(texto, accion)
            else -> accionConTexto1(texto, accion)
        }
    }
}
