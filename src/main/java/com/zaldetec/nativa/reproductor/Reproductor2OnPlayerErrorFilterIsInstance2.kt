/*
 * Predicate that is true only for HttpDataSource.InvalidResponseCodeException; null and any other
 * value give false.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.datasource.HttpDataSource

object Reproductor2OnPlayerErrorFilterIsInstance2 : Function1<Any?, Boolean> {

    override fun invoke(element: Any?): Boolean {
        return element is HttpDataSource.InvalidResponseCodeException
    }
}
