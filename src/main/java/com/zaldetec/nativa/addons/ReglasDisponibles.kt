package com.zaldetec.nativa.addons

/**
 * Reglas puras de disponibilidad. Cada regla devuelve true, false o null
 * (null: la regla no tiene nada que decir).
 */
object ReglasDisponibles {
    /** Tiempo durante el cual la duda todavia cuenta: quince minutos. */
    const val DUDA_DURA = 15L * 60 * 1000

    /** La duda solo vale con la pantalla dormida y antes de [DUDA_DURA]. */
    fun dudaVale(inicioDuda: Long, ahora: Long, pantallaDormida: Boolean): Boolean =
        pantallaDormida && ahora - inicioDuda < DUDA_DURA

    /** Estado olvidado. */
    const val OLVIDADO = -1

    /** Estado todavia no seguro. */
    const val NO_SEGURO = 2

    /** Estado confirmado. */
    const val SI = 1

    /** La cuenta esta encendida y registrada, o el servicio todavia esta arrancando. */
    fun cuentaMontado(cuentaEncendida: Boolean, transporteRegistrado: Boolean,
                      estadoBrief: String): Boolean =
        cuentaEncendida && (transporteRegistrado || estadoBrief in setOf("", "arrancando"))

    /** [SI] es true; [NO_SEGURO] es false solo dentro de la gracia; lo demas, null. */
    fun deLaCuenta(estado: Int, inicioMs: Long, ahoraMs: Long, graciaMs: Long): Boolean? = when {
        estado == SI -> true
        // Example: inicio 0, gracia 10000: at ahora 5000 this gives false, at 12000 it falls to
        // null. OLVIDADO always gives null.
        estado == NO_SEGURO && ahoraMs - inicioMs < graciaMs -> false
        else -> null
    }

    /** Con la llave cubierta y sin error, decide si hay algun enlace. */
    fun deMontado(conLlaveCubierta: Boolean, conError: Boolean, enlaces: Int): Boolean? = when {
        // Returns null before enlaces are counted, so zero enlaces with no llave or an error
        // never gives false.
        !conLlaveCubierta || conError -> null
        enlaces > 0 -> true
        else -> false
    }

    /**
     * Lo que dice un addon que no tenía nada que se abra. Sin id, con fallo, con solo extras,
     * con abiertos sin preguntar, con la duda o sin manifiesto todavía, no opina; si no, false.
     */
    fun deAddon(sinId: Boolean = false, fallo: Boolean = false, soloExtras: Boolean = false,
                conAbiertos: Boolean = false, bromista: Boolean = false, dudoso: Boolean = false,
                aberturaEspesa: Boolean = false): Boolean? = when {
        // This check comes before bromista, so sinId, fallo, soloExtras or conAbiertos gives null
        // even when bromista is true.
        sinId || fallo || soloExtras || conAbiertos -> null
        bromista -> true
        // Checked after bromista, so bromista with dudoso still gives true.
        dudoso || aberturaEspesa -> null
        else -> false
    }

    /** Cualquiera de las tres senales da true; si no, la regla no opina. */
    fun sinLlamadas(sesionTrabada: Boolean, contestandoUnaVozSinSilenciar: Boolean,
                    canalAOtraApp: Boolean?): Boolean? = when {
        // A null canalAOtraApp counts like false. This rule never returns false.
        sesionTrabada || contestandoUnaVozSinSilenciar || canalAOtraApp == true -> true
        else -> null
    }

    /** Sin manifiestos, sin conectados y ya midiendo. */
    fun sinFuentes(manifiestos: Int, conectados: Int, todaviaNoMide: Boolean): Boolean =
        manifiestos == 0 && conectados == 0 && !todaviaNoMide

    /** Un true gana; si no, un null deja la duda; si no, false. */
    fun juntar(entrantes: Iterable<Boolean?>): Boolean? =
        if (entrantes.any { it == true }) true
        else if (entrantes.any { it == null }) null
        else false
}
