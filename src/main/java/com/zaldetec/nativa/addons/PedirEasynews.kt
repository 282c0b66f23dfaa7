/*
 * Suspends while Enlaces.deEasynews fills v, then returns without adding anything.
 */
package com.zaldetec.nativa.addons

suspend fun pedirEasy(v: Enlaces.EnVivo) { Enlaces.deEasynews(v) }
