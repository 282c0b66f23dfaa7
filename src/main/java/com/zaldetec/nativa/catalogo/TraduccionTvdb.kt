package com.zaldetec.nativa.catalogo

/** Una traducción de TheTVDB en un idioma. [alias] marca nombres alternos. */
data class TraduccionTvdb(val idioma: String, val texto: String, val alias: Boolean = false)
