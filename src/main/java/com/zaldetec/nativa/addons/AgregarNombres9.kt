package com.zaldetec.nativa.addons

/** Suma a `cargando` el nombre de cada addon que se va a consultar. */
fun agregarNombres9(v: Enlaces.EnVivo, addons: List<AddonPuesto>) =
    v.cargando.addAll(addons.map(Addons::nombre))
