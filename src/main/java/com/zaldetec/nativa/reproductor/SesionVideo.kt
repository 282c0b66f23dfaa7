package com.zaldetec.nativa.reproductor

/**
 * Todo lo que NO es animar la barra se concentra aquí para no engordar la firma.
 */
class SesionVideo(
    val url: String,
    val titulo: String,
    val etiqueta: String? = null,
    val desdeSeg: Double = 0.0,
    val desdeDado: Boolean = false,
    val idiomaOriginal: String? = null,
    val saltos: Map<String, Pair<List<Pair<Double, Double>>, Boolean>> = emptyMap(),
    val siguiente: SiguienteCapitulo? = null,
    val detalles: DetallesVideo? = null,
    val capitulos: (() -> Unit)? = null,
    val enlaces: (() -> Unit)? = null,
    val alProgreso: ((Double, Double) -> Unit)? = null,
    val alPosicion: ((Double, Double) -> Unit)? = null,
    val alVisto: (() -> Unit)? = null,
    val subsDeAddons: ((String) -> Unit)? = null,
    val enviarATele: ((String) -> Unit)? = null,
    val estadoMotor: (() -> Map<*, *>)? = null,
    val fichero: String? = null,
    val tamanoBytes: Long = 0,
    val alPausa: ((Double, Boolean, Double) -> Unit)? = null,
    val saltosDeFondo: ((String) -> Unit)? = null,
    val deSiguiente: Boolean = false,
    val eleccion: Eleccion? = null,
    val recordarEn: String? = null,
    val esperaLarga: Boolean = false,
    val nombreDeFondo: ((String) -> Unit)? = null,
    val alDuracion: ((Double) -> Unit)? = null,
) {
    /** Posición REAL reportada por el reproductor, para que `alPausa` reciba
     *  siempre el valor actual. @Volatile no recompone; se lee al usarse. */
    @Volatile var posicionAhora: Double = 0.0
}
