package com.zaldetec.nativa.addons.app.estrenos

// deja la copia como lista de todos los estrenos
internal fun juntar(copia: List<Estreno>) {
    Estrenos.todos = copia
}
