/*
 * Suspends while Enlaces.deLosMontados fills v, then returns without adding anything.
 */
package com.zaldetec.nativa.addons

suspend fun pedirMontados(v: Enlaces.EnVivo) { Enlaces.deLosMontados(v) }
