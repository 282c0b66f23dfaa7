/*
 * Resolves tmdb ids for every part of the saga in the shared ref, running the lookups
 * concurrently.
 */
package com.zaldetec.nativa.catalogo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class TmdbDePartes(private val s: Ref.ObjectRef<SagaTvdb>) {
    /**
     * Starts one async per part in the caller's scope, and awaitAll returns the ids in part order,
     * possibly null.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Int?> = s.element.partes.map {
        scope.async { TmdbDeParte(it)() }
    }.awaitAll()
}
