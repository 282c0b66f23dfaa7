package com.zaldetec.nativa.tv

/** La cabecera #EXTM3U de una lista: sus guías y el archivo (catch-up) por defecto de sus canales. */
data class CabeceraM3u(
    val guias: List<String>,
    val catchup: String = "",
    val catchupDias: Int? = null,
    val catchupFuente: String = "",
)
