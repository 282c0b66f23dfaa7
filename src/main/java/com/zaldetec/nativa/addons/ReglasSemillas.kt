package com.zaldetec.nativa.addons

/** Reglas puras de las semillas de un torrent. */
object ReglasSemillas {
    /** Semillas que dice el texto del enlace (tras «👤»), o null si no lo dice. */
    fun de(vararg textos: String): Int? = textos.firstNotNullOfOrNull { t ->
        Regex("\uD83D\uDC64\\s*(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Un torrent sin ninguna semilla se queda fuera, salvo que el debrid ya lo tenga. */
    fun fuera(semillas: Int?, torrent: Boolean, enElDebrid: Boolean): Boolean =
        torrent && semillas == 0 && !enElDebrid
}
