package com.zaldetec.nativa.catalogo

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marca en el contexto de corrutina para las pasadas que no deben pedir nada
 * a TheTVDB.
 */
class SinTvdb : AbstractCoroutineContextElement(Key) {
    /**
     * Code can find the marker with coroutineContext[SinTvdb].
     */
    companion object Key : CoroutineContext.Key<SinTvdb>
}
