package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Manda el contenido a la tele por DLNA con los subtítulos que tocan y, según cómo salga, recuerda
// la forma de envío para esa clave y avisa al usuario.
internal suspend fun salidaDlna(conLoElegido: EnvioDlna.TalCual?, app: App, t: EnTeleDlna.TeleDlna, directo: String?, url: String, tipo: String, q: QueVer, posMs: Long, directoElegido: Boolean, clave: String, en: EnvioDlna.Envio, e: Enlace) {
    // Subtítulos: los ya elegidos, el archivo de subtítulos o los de fuera pasados a SRT y servidos por el retransmisor.
    val subs: String? = if (conLoElegido != null) conLoElegido.subs
    else if (EnvioDlna.subTipo() == "archivo") EnvioDlna.srt(app)
    else LoElegido.subParaLaTele?.let { s ->
        try {
            // Downloading and converting to SRT run on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) {
                Retransmisor.ponerSrt(EnTeleBasica.aSrt(s.bajar().readBytes()))
            }
        } catch (ex: Exception) {
            // On any failure the send goes ahead with no subtitles: subs becomes null after
            // logging and warning.
            Log.w("PlayerStream", "DLNA: subtítulos, no (${ex.message})")
            app.avisar("No se han podido traer esos subtítulos: va sin ellos.", true)
            null
        }
    }
    // Al salir la tele, se abre el mando en el hilo principal.
    val salida: () -> Unit = {
        app.nav.alcance.launch(Dispatchers.Main) {
            // Launched in the navigation scope on Main, so the remote opens on the UI thread
            // whenever the TV reports it started.
            MandoTele.abrir(app, t.nombre, q, e, EnTeleDlna.control(t, EnvioDlna.mando(en)))
        }
    }
    val resultado = EnTeleDlna.mandar(
        t, directo, url, tipo, q.rotulo, posMs, salida,
        directoElegido = directoElegido,
        subs = subs,
        sinSubs = EnvioDlna.sinSubs(app),
        paso = { MandoTele.paso = it },
        directoNo = {
            ViaPorTele.guardar(app, ReglasEnvio.claveDirecto(clave), ReglasEnvio.directoNo(System.currentTimeMillis() / 1000))
        }
    )
    // Only DIRECTO and RETRANSMITIDO record the sending form for this key; the failure cases go to
    // EnvioDlna and OTRA_COSA does nothing.
    when (resultado) {
        EnTeleDlna.Salida.DIRECTO -> {
            ViaPorTele.guardar(app, clave, "directo")
            MandoTele.forma = ReglasEnvio.Forma.DIRECTO
            // Overwrites any time-stamped "not direct" mark under the same key with "si".
            ViaPorTele.guardar(app, ReglasEnvio.claveDirecto(clave), "si")
            app.avisar("Enviado a ${t.nombre} (reproductor de la tele): lo baja la tele directamente.")
            Retransmisor.soltarParaDirecto()
        }
        EnTeleDlna.Salida.RETRANSMITIDO -> {
            ViaPorTele.guardar(app, clave, "retransmitido")
            MandoTele.forma = ReglasEnvio.Forma.RETRANSMITIDO
            app.avisar(
                if (directo != null && directoElegido) "${t.nombre} no abre el enlace directo: va retransmitido por este móvil (déjalo encendido y en la wifi)."
                else "Enviado a ${t.nombre} (reproductor de la tele). Deja este móvil encendido y en la wifi mientras lo ves."
            )
        }
        EnTeleDlna.Salida.NO_VA -> EnvioDlna.noVa(en, posMs)
        EnTeleDlna.Salida.NO_PIDE -> EnvioDlna.noPide(en)
        EnTeleDlna.Salida.OTRA_COSA -> {}
    }
}
