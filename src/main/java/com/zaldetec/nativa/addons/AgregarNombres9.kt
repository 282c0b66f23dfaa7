package com.zaldetec.nativa.addons

/** Suma a `cargando` el nombre de cada addon que se va a consultar. */
fun pedirEnlaces(v: Enlaces.EnVivo, addons: List<AddonPuesto>) =
    v.cargando.addAll(addons.map(Addons::nombre))
