package com.zaldetec.nativa.pantallas

/** Referencia a Conversor.norma. */
private fun norma(s: String) = Conversor.norma(s)
