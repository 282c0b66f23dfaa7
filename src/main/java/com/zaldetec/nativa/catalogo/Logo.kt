package com.zaldetec.nativa.catalogo

/** Un logo del catálogo: la ruta de la imagen, su proporción y si es oscuro. */
data class Logo(val ruta: String, val aspecto: Double, val oscuro: Boolean)
