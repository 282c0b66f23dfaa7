package com.zaldetec.nativa.pantallas

import android.content.Intent
import android.net.Uri
import com.zaldetec.nativa.datos.conReproductorExterno
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.reproductor.SesionVideo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Trailer
import com.zaldetec.nativa.ui.VideoAbierto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mete un enlace directo en el mismo reproductor nativo de un torrent. */
private suspend fun ponerSuelto(
    url: String,
    titulo: String,
    estado: (() -> Map<String, Any?>)?,
    tamano: Long,
    esperaLarga: Boolean,
    app: App,
    motor: MotorNativo
) {
    // The session is built and app.video changed on the main thread.
    withContext(Dispatchers.Main) {
        val sesion = SesionVideo(
            url,
            titulo,
            estado = estado ?: { motor.estado() },
            nom = titulo,
            bytes = tamano,
            esperaLarga = esperaLarga,
            minimoSegun = { motor.minimoSegun(it) }
        )
        Trailer.liberarDeFondo()
        // El motor del vídeo anterior se cierra, salvo que sea este mismo.
        app.video?.motor?.takeIf { it !== motor }?.cerrar()
        if (conReproductorExterno()) {
            // Con reproductor externo, el enlace se ofrece a otra app.
            app.actividad?.let { actividad ->
                try {
                    // Any failure to open the chooser is swallowed, so the video below is still
                    // recorded as open.
                    actividad.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse(url), "video/*")
                                .putExtra("title", titulo),
                            titulo
                        )
                    )
                } catch (e: Throwable) {
                }
            }
            // Set in both branches, so app.video always holds this session and engine after the
            // call.
            app.video = VideoAbierto(sesion, motor, true)
        } else {
            app.video = VideoAbierto(sesion, motor)
        }
    }
}
