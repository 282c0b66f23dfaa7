/*
 * Starts a live lookup by passing this EnVivo to Enlaces.pedir.
 */
package com.zaldetec.nativa.addons

internal suspend fun Enlaces.EnVivo.arrancar() { Enlaces.pedir(this) }
