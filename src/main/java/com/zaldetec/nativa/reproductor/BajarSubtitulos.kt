/*
 * Fetches the subtitles for a choice by passing its subUrl to Subtitulos.bajar.
 */
package com.zaldetec.nativa.reproductor

import com.zaldetec.nativa.addons.Subtitulos

internal suspend fun bajarSubtitulos(el: Eleccion) = Subtitulos.bajar(el.subUrl)
