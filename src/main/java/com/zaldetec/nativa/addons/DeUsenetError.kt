/*
 * Records a failure for nombre in v.fallos as a pair of the name and a reason. The reason is the
 * exception's message or, when that is null, its simple class name.
 */
package com.zaldetec.nativa.addons

internal class DeUsenetError(
    private val v: Enlaces.EnVivo, private val nombre: String, private val x: Exception,
) {
    suspend operator fun invoke(): Boolean = v.fallos.add(
        nombre to
            (x.message ?: x::class.java.simpleName)
    )
}
