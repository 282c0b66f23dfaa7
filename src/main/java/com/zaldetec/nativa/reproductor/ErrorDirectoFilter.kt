package com.zaldetec.nativa.reproductor

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource

/** Se queda con los errores que son un código de respuesta HTTP no válido. */
@UnstableApi
internal object ErrorDirectoFilter : (Any?) -> Boolean {
    /**
     * It takes any value, including null. Only InvalidResponseCodeException returns true.
     */
    override fun invoke(e: Any?): Boolean = e is HttpDataSource.InvalidResponseCodeException
}
