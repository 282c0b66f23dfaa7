package com.zaldetec.nativa.pantallas

/**
 * Visible only inside this file, so changing it affects nothing elsewhere.
 */
private const val POR_DIA = 12
