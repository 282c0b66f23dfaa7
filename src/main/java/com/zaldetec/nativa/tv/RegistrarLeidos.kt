package com.zaldetec.nativa.tv

//  Guarda los programas leídos del canal si la versión no cambió y da la petición por terminada.
internal fun registrarLeidos(version: Int, canal: FilaCanal, inicio: Long, fin: Long, programas: List<ProgramaGuia>) {
	if (Tv.version == version) EstadoGuia.leidos[canal.id] = Triple(inicio, fin, programas)
	// Removal and the arrival count happen even when a stale result is dropped.
	pidiendoGuia.remove(canal.id)
	EstadoGuia.llegadas++
}
