package com.zaldetec.nativa.addons.app.estrenos

// repone la copia como lista de todos los estrenos
internal fun reponer(copia: List<Estreno>) {
    Estrenos.todos = copia
}
