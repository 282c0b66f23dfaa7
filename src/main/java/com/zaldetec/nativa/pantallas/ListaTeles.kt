package com.zaldetec.nativa.pantallas

/**
 * LAS TELES CON LA FORMA NUEVA: cada tele es UNA fila, no una fila por protocolo.
 *
 * La autoridad es **la IP**. La tele del salón y la del dormitorio salen como dos
 * porque están en dos IPs.
 * Dos reglas, en orden:
 *   1. Si la hallada trae IP y hay un grupo con esa IP: se casa con él.
 *   2. Si no: se casa por nombre, salvo que las dos lleven IP (entonces no se casan).
 *
 * Pura a propósito: sin Context, sin LiveData, sin Android.
 */
object ListaTeles {

    /** DLNA directo APAGADO por defecto. Vive en el código y se mueve con poner un true. */
    const val SIN_DIRECTO = true

    /**
     * The order of these constants decides which entry names a row in juntar.
     */
    enum class Via { PLAYERSTREAM, CAST, AIRPLAY, DLNA }

    /** Una tele, tal como la vio un barrido, con su vía y su IP si la tiene. */
    class Hallada(val via: Via, val nombre: String, val ip: String?, val cosa: Any? = null)

    // Las caras del "cómo lo reproduzco".
    //
    // DIRECTO: la tele baja la peli sola.
    // RETRANSMITIDO: re-emisión desde este móvil.
    // UNA: vía sin plano directo que ofrecer; se cuenta como retransmitida.
    // LIGERO: como el retransmitido pero convertido a menos calidad, en este móvil.
    enum class Tipo { PLAYERSTREAM, DIRECTO, RETRANSMITIDO, UNA, LIGERO }

    /** Una opción ya del todo dispuesta: una fila y los toques que le caben. */
    class Opcion(
        val hallada: Hallada,
        val tipo: Tipo,
        /** El DIRECTO no lo abrió la última vez. */
        val directoFallo: Boolean = false,
    )

    /** Qué planos da cada vía ahora: directo y ligero. */
    class Puede(
        val directo: (Via) -> Boolean,
        val ligero: (Via) -> Boolean,
    )

    /** One physical set, however many voices it answered from. */
    class Aparato(
        val nombre: String,
        val ip: String?,
        val halladas: List<Hallada>,
    ) {
        fun de(via: Via) = halladas.filter { it.via == via }
        val conCast get() = halladas.any { it.via == Via.CAST }
        val conPlayerStream get() = halladas.any { it.via == Via.PLAYERSTREAM }
    }

    // --- los dos casamientos: por IP y por nombre ---

    private fun Hallada.ipDe(): String? = ip?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * The group's IP is the first non-empty IP in arrival order, so a group that started without
     * one gains it once an entry with an IP joins.
     */
    private fun List<Hallada>.ipDelGrupo(): String? = firstNotNullOfOrNull { it.ipDe() }
    private fun Hallada.nombreDe() = nombre.trim().lowercase()

    /**
     * Agrupa la tanda en aparatos: una fila son todas las voces que un
     * mismo aparato cantó, las de cada vía.
     *
     * Dos criterios, nunca mezclados sin guarda. Si las dos tienen IP se casan por
     * IP o no se casan (un local con dos teles "Salón" no es ningún error). Si
     * alguna carece de ella, se casan por nombre.
     */
    fun juntar(halladas: List<Hallada>): List<Aparato> {
        val grupos = mutableListOf<MutableList<Hallada>>()
        for (h in halladas) {
            // A blank or whitespace-only IP counts as no IP, so it never blocks a name match.
            val ip = h.ipDe()
            // Names are compared trimmed and lower-cased, so "Salón " and "salón" match.
            val nombre = h.nombreDe()
            // El casamiento por IP: se miran TODOS los grupos antes de cualquier
            // casamiento por nombre.
            val porIp = ip?.let { v ->
                grupos.firstOrNull { g -> g.any { it.ipDe() == v } }
            }
            val destino = porIp
                ?: grupos.firstOrNull { g ->
                    // Si las dos traen IP, el nombre no basta: la guarda.
                    if (ip != null && g.ipDelGrupo() != null) return@firstOrNull false
                    g.any { it.nombreDe() == nombre }
                }
                ?: grupos.also { it.add(mutableListOf()) }.last()
            destino.add(h)
        }
        return grupos.map { g ->
            // Primero PlayerStream, luego Chromecast, AirPlay y DLNA: el orden en que
            // las filas físicas se asocian al nombre.
            val ord = g.sortedBy { it.via.ordinal }
            Aparato(ord.first().nombre, g.ipDelGrupo(), ord)
        }
    }

    /**
     * Las opciones de una fila, en su orden.
     *
     * Vía con directo y `todavia`: solo el RETRANSMITIDO. Vía con directo sin
     * `todavia`: DIRECTO y RETRANSMITIDO; si `yaDirecto` dice que el directo ya
     * falló, el RETRANSMITIDO va delante y el DIRECTO detrás, marcado.
     * Vía sin directo: una sola fila UNA. `puede` dice qué planos da la tele ahora.
     */
    fun opciones(
        aparato: Aparato,
        puede: Puede,
        yaDirecto: (Hallada) -> Boolean = { false },
        todavia: Boolean = true,
    ): List<Opcion> {
        val out = mutableListOf<Opcion>()
        // Lo de PlayerStream primero: una fila por hallada.
        aparato.de(Via.PLAYERSTREAM).forEach { out.add(Opcion(it, Tipo.PLAYERSTREAM)) }
        // Las terminales, en orden CM -> DLNA -> AirPlay. El "ligero" viene DETRÁS de cada una.
        listOf(Via.CAST, Via.DLNA, Via.AIRPLAY).forEach { v ->
            aparato.de(v).forEach { h ->
                when {
                    // Directo apagado: la fila va como retransmitida y el
                    // "Directo" no aparece.
                    puede.directo(v) && todavia -> out.add(Opcion(h, Tipo.RETRANSMITIDO))
                    puede.directo(v) ->
                        if (yaDirecto(h)) { out.add(Opcion(h, Tipo.RETRANSMITIDO)); out.add(Opcion(h, Tipo.DIRECTO, directoFallo = true)) }
                        else { out.add(Opcion(h, Tipo.DIRECTO)); out.add(Opcion(h, Tipo.RETRANSMITIDO)) }
                    else -> out.add(Opcion(h, Tipo.UNA))
                }
                // El baja calidad, si la vía lo da.
                if (puede.ligero(v)) out.add(Opcion(h, Tipo.LIGERO))
            }
        }
        return out
    }

    /** El aliento corto, lo que ocupa poco: el servicio y la forma en una etiqueta. */
    fun texto(o: Opcion, traducido: Boolean = false): String {
        if (o.tipo == Tipo.PLAYERSTREAM) {
            return if (traducido) "En PlayerStream · sin cifrar" else "En PlayerStream"
        }
        val servicio = when (o.hallada.via) {
            Via.CAST -> "Chromecast"
            Via.AIRPLAY -> "AirPlay (beta)"
            else -> "DLNA"
        }
        return when (o.tipo) {
            Tipo.DIRECTO -> if (o.directoFallo) "$servicio · Directo (la última vez no lo abrió)" else "$servicio · Directo"
            Tipo.RETRANSMITIDO -> "$servicio · Retransmitido"
            Tipo.LIGERO -> "$servicio · Convertido"
            else -> servicio
        }
    }

    /** La línea que CUENTA qué pasa con esa elección, en su renglón aparte. */
    fun textoForma(o: Opcion, traducido: Boolean = false): String = when (o.tipo) {
        Tipo.DIRECTO -> if (o.directoFallo) "Directo: lo baja la tele (la última vez no lo abrió)" else "Directo: lo baja la tele"
        Tipo.RETRANSMITIDO, Tipo.UNA -> "Retransmitido: por este móvil"
        Tipo.LIGERO -> "Convertido: a menos calidad, en este móvil"
        Tipo.PLAYERSTREAM -> texto(o, traducido)
    }

    /** El nombre de una vía, sin el plano. */
    fun textoVia(v: Via): String = when (v) {
        Via.CAST -> "Chromecast"
        Via.AIRPLAY -> "AirPlay (beta)"
        Via.PLAYERSTREAM -> "En PlayerStream"
        Via.DLNA -> "DLNA"
    }

    /** Las vías que ofrecen unas opciones, sin repetir. */
    fun vias(opciones: List<Opcion>): List<Via> = opciones.map { it.hallada.via }.distinct()
}
