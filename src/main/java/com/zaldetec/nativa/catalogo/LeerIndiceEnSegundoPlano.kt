package com.zaldetec.nativa.catalogo

// Lee el índice guardado.
suspend fun leerIndiceEnSegundoPlano(): Any? = Libre.leerIndice()
