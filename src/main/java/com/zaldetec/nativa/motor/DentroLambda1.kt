/*
 * Binds the compressed entry, total and first bytes, so a two-argument callback reaches
 * Dentro.alLeerComprimido.
 */
package com.zaldetec.nativa.motor

class DentroLambda1(private val `$comprimido`: Comprimido, private val `$total`: Long, private val `$primer`: ByteArray) : Function2<Long, ByteArray, Any?> {
    override fun invoke(desde: Long, data: ByteArray): Any? =
        Dentro.alLeerComprimido(`$comprimido`, `$total`, `$primer`, desde, data)
}
