/*
 * Returns Bots.version as it was before incrementing it by one.
 */
package com.zaldetec.nativa.telegram

internal suspend fun titulosDeVersion(): Int {
    val x = Bots.version
    Bots.version = x + 1
    return x
}
