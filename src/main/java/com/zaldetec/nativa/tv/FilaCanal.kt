package com.zaldetec.nativa.tv

/** Canal listo para mostrar. `guia` null = sin EPG conocido. */
class FilaCanal(
    val id: Long,
    val fuente: String,
    val clave: String,
    val orden: Int,
    val nombre: String,
    val grupo: String,
    val logo: String,
    val numero: Int?,
    val tvgId: String,
    val tvgNombre: String,
    val guia: String?,
    val guiaCanal: String?,
    val archivo: Boolean,
    val protegido: Boolean,
    /** Días que guarda el archivo; 0 = sin dato. */
    val archivoDias: Int = 0,
    val seguido: Int? = null,
)
