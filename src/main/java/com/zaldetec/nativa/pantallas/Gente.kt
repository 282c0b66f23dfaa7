package com.zaldetec.nativa.pantallas

/** Una persona del reparto. */
data class Gente(val id: String, val nombre: String, val foto: String?, val papel: String = "")
