package com.zaldetec.nativa.motor

import com.zaldetec.nativa.datos.Log

internal suspend fun abrirConReintento(
    magnet: String, fileIdx: Int?, nombre: String?, temporada: Int?,
    episodio: Int?, onStatus: (String) -> Unit, torrent: ByteArray?,
): MotorTorrent.Abierto = try {
    MotorTorrent.abrirUnaVez(magnet, fileIdx, nombre, temporada, episodio, onStatus, torrent)
} catch (e: Exception) {
    // Si el torrent se quitó mientras se abría, su handle ya no vale:
    // se vuelve a intentar una vez más.
    val m = e.message
    // Only a non-SinFuentes error whose message mentions "invalid torrent handle" is retried, and
    // only once. A second failure propagates.
    if (e is SinFuentes || m == null || !m.contains("invalid torrent handle", ignoreCase = true)) throw e
    Log.i("PlayerStream", "Torrents: se ha quitado mientras se abría; otra vez")
    MotorTorrent.abrirUnaVez(magnet, fileIdx, nombre, temporada, episodio, onStatus, torrent)
}
