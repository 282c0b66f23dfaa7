package com.zaldetec.nativa.datos

/**
 * Lo que una cuenta puede crear según su plan: perfiles, los extras de TV,
 * la ventana flotante.
 */
object ReglasPlan {

    /**
     * 7 days in milliseconds: 604,800,000.
     */
    const val SIN_SABER: Long = 7L * 24 * 60 * 60 * 1000
    const val GRACIA: Long = 7L * 24 * 60 * 60 * 1000
    const val EN_PAUSA: String = "reloj"

    // ¿Le avisamos de que su prueba cancelada se acaba? En los tres días
    // antes del fin.
    fun avisarFinDePrueba(sabido: PlanSabido?, ahora: Long): Boolean {
        val hasta = sabido?.pruebaHasta ?: return false
        if (sabido.enPrueba && sabido.pruebaCancelada) {
            // pruebaHasta is in seconds and is compared in milliseconds.
            val finMs = hasta * 1000
            val daHasta = finMs - ahora
            val tresDias = 3L * 24 * 60 * 60 * 1000
            // An end already reached (0 or less) gives false. 3 days is 259,200,000 ms.
            return daHasta in 1..tresDias
        }
        return false
    }

    val SIN_CUENTA = Limites(2, false, false, false, false, false, "sin_cuenta")
    val LITE = Limites(3, false, false, true, true, false, "lite")
    val LITE_PLUS = Limites(null, true, true, true, true, true, "lite_plus")

    private const val DIA: Long = 86_400_000L

    /** Límites de un plan por su nombre: los de pago como LITE_PLUS, el resto como LITE. */
    fun deUnPlan(plan: String?): Limites {
        // Any other name, including unknown ones, gets LITE limits. Null becomes "lite".
        if (plan != null && (plan == "ultimate" || plan == "lite_plus" || plan == "premium")) {
            return LITE_PLUS.copy(plan = plan)
        }
        return LITE.copy(plan = plan ?: "lite")
    }

    /**
     * Los límites que valen ahora. Sin plan sabido se da LITE_PLUS mientras
     * no pase SIN_SABER; un plan vencido más GRACIA cae a su plan de después;
     * con el reloj atrasado, lo que pasa de LITE queda en EN_PAUSA.
     */
    fun limites(
        conCuenta: Boolean,
        forzarLite: Boolean,
        sabido: PlanSabido?,
        desde: Long?,
        ahora: Long,
        horaServidor: Long = 0L,
        conPlan: Boolean = true,
    ): Limites {
        if (!conCuenta) return SIN_CUENTA
        if (forzarLite) return LITE
        if (!conPlan) return LITE
        // The latest of the device clock, the server clock and the last seen time, so setting the
        // device clock back cannot extend a plan.
        val max = maxOf(ahora, horaServidor, sabido?.visto ?: 0L)
        val conHora = horaServidor > 0L
        if (sabido == null) {
            // A known server time with no known plan gives only LITE.
            if (conHora) return LITE
            if (desde != null) {
                // Starting from desde, LITE_PLUS lasts under 7 days. From exactly SIN_SABER on, it
                // is LITE.
                return if (max - desde < SIN_SABER) LITE_PLUS.copy(plan = "sin_saber") else LITE
            }
            return LITE_PLUS.copy(plan = "sin_saber")
        }
        val plan = sabido.plan ?: return if (conHora) LITE else LITE_PLUS.copy(plan = "de_antes")
        val planHasta = sabido.planHasta
        // The plan must be over by more than GRACIA. A trial then falls to its follow-up plan,
        // otherwise to lite.
        val limites = if (planHasta != null && max > planHasta * 1000 + GRACIA) {
            deUnPlan(if (sabido.enPrueba) sabido.despues ?: "lite" else "lite")
        } else if (!sabido.conLimites) {
            deUnPlan(plan)
        } else {
            Limites(
                sabido.perfiles, sabido.creador == true, sabido.tvExtras == true, true, true,
                sabido.ventanaFlotante ?: deUnPlan(plan).ventanaFlotante, plan,
            )
        }
        // Limits no wider than LITE have nothing to pause. Unlimited profiles (null) count as
        // Int.MAX_VALUE, so they never exit here.
        if (!limites.creador && !limites.tvExtras && !limites.ventanaFlotante &&
            (limites.perfiles ?: Int.MAX_VALUE) <= (LITE.perfiles ?: 0)
        ) {
            return limites
        }
        // Pausing also needs the server time to be more than one hour past the last seen time.
        if (RelojDeConfianza.atrasado(ahora, horaServidor) && horaServidor - sabido.visto > 3_600_000L) {
            return LITE.copy(plan = EN_PAUSA)
        }
        return limites
    }

    /** Perfiles que sobran del máximo: se quedan los más antiguos (al menos uno). */
    fun perfilesBloqueados(perfiles: List<Pair<String, Long>>, maximo: Int?): Set<String> {
        if (maximo != null && perfiles.size > maximo) {
            // Ties on time are ordered by id, so the same profiles are always blocked.
            return perfiles.sortedWith(compareBy({ it.second }, { it.first }))
                .drop(maxOf(1, maximo))
                .map { it.first }
                .toSet()
        }
        return emptySet()
    }

    /** El perfil más antiguo. */
    fun principal(perfiles: List<Pair<String, Long>>): String? =
        perfiles.minWithOrNull(compareBy({ it.second }, { it.first }))?.first

    /**
     * A null maximum means no limit.
     */
    fun puedeCrearPerfil(cuantos: Int, maximo: Int?): Boolean = maximo == null || cuantos < maximo
}
