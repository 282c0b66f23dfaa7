package com.zaldetec.nativa.addons

fun registrarErrorMontados(v: Enlaces.EnVivo, nombre: String, e: Exception) =
    v.fallos.add(nombre to (e.message ?: e.javaClass.simpleName))
