/*
 * Suspends while Enlaces.deUsenet fills v, then returns without adding anything.
 */
package com.zaldetec.nativa.addons

suspend fun pedirUsenet(v: Enlaces.EnVivo) { Enlaces.deUsenet(v) }
