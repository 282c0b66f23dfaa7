package com.zaldetec.nativa.pantallas

/** Ordena códigos de país por su nombre. */
internal class NombrePaisComparator : java.util.Comparator<String> {
    /**
     * Codes are ordered by their nombrePais result, not by the codes themselves.
     */
    override fun compare(a: String, b: String): Int = compareValues(nombrePais(a), nombrePais(b))
}

/** El nombre del país [codigo] en el idioma del aparato. */
internal fun nombrePais(codigo: String): String = java.util.Locale("", codigo).displayCountry
