package com.zaldetec.nativa.reproductor

/**
 * Elección inicial de audio, pura y determinista.
 *
 * - [preferencias] sigue el orden del usuario (por defecto `Español, Latino`):
 *   gana la primera que exista entre las candidatas.
 * - [preferidaDelAddon] pasa al frente de ese orden si está en [preferidasDelAddon].
 * - Si se pide "Español", después vale cualquier variante en español.
 * - Si nada calza, la pista marcada por defecto, y si no la primera.
 * - Se evitan las pistas que el dispositivo no puede reproducir mientras quede
 *   alguna que sí; [forzarCualquiera] lo ignora.
 */
fun elegirAudio(
    pistas: List<Pista>,
    preferencias: List<String>?,
    preferidaDelAddon: String?,
    preferidasDelAddon: List<String>,
    forzarCualquiera: Boolean = false,
): Pista? {
    val audios = pistas.filter { it.tipo == "audio" }
    if (audios.isEmpty()) return null
    // Never empty: if nothing can be played, every audio track stays in, so first() below is
    // always safe.
    val candidatas = if (forzarCualquiera) audios
    else audios.filter { it.sePuede }.ifEmpty { audios }
    // This is a copy, so the caller's list is never changed.
    val orden = (preferencias ?: listOf("Español", "Latino")).toMutableList()
    if (preferidaDelAddon != null && preferidaDelAddon in preferidasDelAddon) {
        // Removing first keeps the addon's choice from appearing twice.
        orden.remove(preferidaDelAddon)
        orden.add(0, preferidaDelAddon)
    }
    for (idioma in orden) {
        // nombreIdioma tells Latino apart from Español, so asking for "Español" does not pick a
        // Latino track on this pass.
        candidatas.firstOrNull { it.nombreIdioma == idioma }?.let { return it }
    }
    if ("Español" in orden) {
        // Second pass: asking for "Español" then accepts any Spanish track, Latino included.
        candidatas.firstOrNull { it.espanol }?.let { return it }
    }
    candidatas.firstOrNull { it.porDefecto }?.let { return it }
    return candidatas.first()
}

/**
 * Subtítulo que se activa al empezar el video según [autoSub]:
 * "nunca" ninguno, "forzados" solo forzados, "auto" forzados si no hay audio
 * activo o ya está en el idioma preferido y completos si no; cualquier otro
 * modo, completos antes que forzados.
 */
fun elegirSub(
    pistas: List<Pista>,
    audioActivo: Pista?,
    autoSub: String,
    audioPreferido: String,
): Pista? {
    if (autoSub == "nunca") return null
    // Unlike audio, there is no fallback to formats the device cannot play.
    val subs = pistas.filter { it.tipo == "subtitulos" && it.sePuede }
    // "Español" y "Latino" agrupan latino y castellano, con la variante pedida primero.
    val coincide = when (audioPreferido) {
        "Español", "Latino" -> subs.filter { it.espanol }
            .sortedBy { if (it.latino == (audioPreferido == "Latino")) 0 else 1 }
        else -> subs.filter { it.nombreIdioma == audioPreferido }
    }
    // El audio activo ya está en el idioma preferido.
    val audioEnIdioma = when (audioPreferido) {
        "Español", "Latino" -> audioActivo != null && audioActivo.espanol
        else -> audioActivo != null && audioActivo.nombreIdioma == audioPreferido
    }
    val forzados = coincide.filter { it.forzada }
    val completos = coincide.filterNot { it.forzada }
    // "forzados" returns null when there is no forced track. In "auto", if there is no audio or it
    // is already in the language, full subtitles are never chosen.
    return when {
        autoSub == "forzados" -> forzados.firstOrNull()
        autoSub == "auto" && (audioActivo == null || audioEnIdioma) -> forzados.firstOrNull()
        else -> completos.firstOrNull() ?: forzados.firstOrNull()
    }
}
