package com.zaldetec.nativa.reproductor

/** Lo común de un subtítulo, sea de pista interna o de un addon. */
private class SubDeIdioma(
    val pista: Pista?,
    val fuera: SubFuera?,
    val rotulo: String,
    val forzado: Boolean,
) {
    /**
     * An internal track takes precedence; an addon subtitle counts only when its url matches.
     */
    fun elegida(subFueraUrl: String?): Boolean = when {
        pista != null -> pista.elegida
        fuera != null -> fuera.url == subFueraUrl
        else -> false
    }
}
