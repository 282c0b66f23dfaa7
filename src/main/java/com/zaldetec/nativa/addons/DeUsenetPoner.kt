package com.zaldetec.nativa.addons

internal class DeUsenetPoner(
    private val bueno: Boolean?, private val v: Enlaces.EnVivo,
    private val e: Enlace, private val porNube: Boolean, private val enNube: Map<String, String>,
) {
    /**
     * Only bueno == true shows the link unchanged, so both false and null fall through. With
     * porNube the link goes through the cloud; otherwise it is set aside under its clave,
     * replacing any earlier link with that key.
     */
    suspend operator fun invoke() {
        if (bueno == true) {
            v.poner(e)
        } else if (porNube) {
            v.poner(Enlaces.porLaNube(e, enNube[e.nzb]))
        } else {
            v.apartados[e.clave] = e
        }
    }
}
