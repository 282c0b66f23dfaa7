package com.zaldetec.nativa.nav

/** Campo de texto activo: lectura del texto, borrado, intro y salida. */
interface CampoActivo {
    /** Devuelve el texto actual del campo activo. */
    fun texto(): String
    /** Borra un carácter del campo activo. */
    fun borrarUno()
    /** Confirma la entrada del campo activo. */
    fun intro()
    /** Sale del campo activo. */
    fun salir(estado: String? = null)
}
