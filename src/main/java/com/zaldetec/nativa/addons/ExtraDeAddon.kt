package com.zaldetec.nativa.addons

/** Un extra de un addon. La [clave] cubre todos sus campos */
data class ExtraDeAddon(
    val nombreAddon: String,
    val titulo: String,
    val texto: String,
    val web: String?,
    val youtube: String?,
) {
    /**
     * A null web or youtube becomes empty, so null and "" give the same key.
     */
    val clave get() = "$nombreAddon|$titulo|$texto|${web.orEmpty()}|${youtube.orEmpty()}"
}
