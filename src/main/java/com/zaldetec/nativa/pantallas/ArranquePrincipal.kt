package com.zaldetec.nativa.pantallas

import android.content.Context

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Limpieza
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.reproductor.FfmpegVideo
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.tv.Tv
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Salvapantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lo que se pone en marcha al abrir la app: cargar los datos, arrancar servicios en segundo plano... */
internal suspend fun arranquePrincipal(app: App, ctx: Context) {
    // El vigilante se pone antes de cualquier carga pesada.
    ponerElVigilante(app, ctx)
    // Las cargas del arranque van a un hilo de IO para no colgar la pantalla.
    withContext(Dispatchers.IO) {
        arrancarInicio(ctx)
    }
    // Las portadas del perfil de este aparato.
    Perfiles.elDeEsteAparato()?.let { Portadas.alEntrarEnPerfil(it.id) }
    // Tmdb sabe de dónde sacar las claves con contenido en este aparato.
    Tmdb.deInicio = { clavesDeContenido() }

    app.nav.alcance.launch(Dispatchers.IO) { cargarTmdbAtrasado(ctx) }
    app.nav.alcance.launch { pedirTrailerPortada(app) }
    // Recarga de los catálogos de los dedicados, por detrás.
    app.nav.alcance.launch(Dispatchers.IO) {
        // uptimeMillis is monotonic, so a clock change does not distort the measured time.
        val t0 = android.os.SystemClock.uptimeMillis()
        Dedicados.recargar()
        Log.i("PlayerStream", "Arranque: catálogos de los dedicados (por detrás) ${android.os.SystemClock.uptimeMillis() - t0} ms")
    }
    // Cada 30 s, con la app delante y sin actividad en los últimos 8 s, se guarda lo
    // traído de Tmdb y las imágenes de Tvdb.
    app.nav.alcance.launch(Dispatchers.IO) {
        while (true) {
            // The first save comes no earlier than 30 s after start. The loop ends only when the
            // scope is cancelled.
            kotlinx.coroutines.delay(30_000)
            Delante.esperar()
            // Salvapantallas.ultima is compared against wall-clock time; if it was 5 s ago, this
            // polls every 2 s until 8 s have passed.
            while (System.currentTimeMillis() - Salvapantallas.ultima < 8_000) kotlinx.coroutines.delay(2_000L)
            Tmdb.guardar()
            ImagenesTvdb.guardar()
        }
    }
    // La limpieza nace pospuesta al arranque (20 s en prueba, 60 s si no).
    app.nav.alcance.launch(Dispatchers.IO) {
        // Runs once per launch, after the 20 s or 60 s delay.
        kotlinx.coroutines.delay(if (Limpieza.prueba != null) 20_000 else 60_000)
        // Y con la app delante y sin actividad en los últimos 8 s.
        Delante.esperar()
        // Same 8 s idle wait as the periodic save, checked once before cleaning.
        while (System.currentTimeMillis() - Salvapantallas.ultima < 8_000) kotlinx.coroutines.delay(2_000L)
        Limpieza.alArrancar(ctx)
    }
    // Algo cambió desde otro aparato: se recarga según lo que vino.
    Sincro.alLlegar = { cambiados -> alCambiarDatos(app, cambiados) }
    Sincro.alCaducar = { app.avisarSesionCaducada() }
    Sincro.avisar = { msg -> app.avisarUrgente(msg) }
    Traslado.cargar()
    // The Sincro callbacks are set above and Traslado is loaded before this, so alCambiarDatos can
    // read Traslado.recienCambiada from the first event on.
    Sincro.empezar()
    Seguimiento.avisar = { msg -> app.avisarUrgente(msg) }
    Bots.viendo = { app.reproduciendoOMando() }
    Local.reproduciendo = { app.estaViendo() }
    Enlaces.viendo = { app.reproduciendoOMando() }
    Bots.avisar = { msg -> app.avisarUrgente(msg) }
    Debrid.avisar = { msg -> app.avisarFijo(msg) }
    Addons.avisar = { msg -> app.avisarSimple(msg) }
    app.nav.alcance.launch(Dispatchers.IO) { arrancarDebrid() }
    // En la tele (o con la propiedad de depuración) se escuchan los envíos.
    if (app.tv || FfmpegVideo.prop("debug.playerstream.escuchar_envios")) {
        EnTele.escuchar(app)
    }
    app.nav.alcance.launch(Dispatchers.IO) { arrancarTelegram(app) }
    Vigilante.empezar()
    MedirEntrada.empezar()
    // With the welcome screen pending, seguirAlArrancar is not called here.
    if (hayQueDarLaBienvenida()) {
        app.suelta = "bienvenida"
    } else {
        seguirAlArrancar(app)
    }
}

/** Claves con datos de contenido en el dispositivo (avance, guardados, portadas). */
private fun clavesDeContenido(): Set<String> =
    (Progreso.todo().map { it.first.substringBefore(':') } +
        Biblioteca.guardados.map { it.clave } +
        Portadas.lista.map { it.first.clave }).toSet()

/** Aviso que se queda hasta darle a la X. */
private fun App.avisarFijo(msg: String) = avisar(msg, true, true)

/** Aviso discreto, con los valores por defecto. */
private fun App.avisarSimple(msg: String) = avisar(msg)

/** Algo cambió desde OTRO aparato (ajustes, perfiles, preferencias...). Qué recargar
 *  según lo que vino en el evento. */
private fun alCambiarDatos(app: App, cambiados: Set<String>) {
    if ("ajustes" in cambiados) {
        Comunes.cargar()
        Addons.cargar()
        Dedicados.recargarLuego()
    }
    if ("perfiles" in cambiados) {
        // Read before Perfiles.cargar() replaces the list, so the old id can be checked against
        // the fresh profiles.
        val activoId = Perfiles.actual?.id
        Perfiles.cargar()
        fun perfilDe(buscado: String?) = Perfiles.lista.firstOrNull { it.id == buscado }
        val propio = perfilDe(activoId)
        val juntadoPref = activoId?.let { Sincro.juntados[it] }
        val juntado = juntadoPref?.let { perfilDe(it) }
        when {
            // This merged case must come before the next one, which matches whenever the active
            // profile is gone.
            activoId != null && propio == null && juntado != null ->
                // Su perfil ya no existe pero se juntó con otro: se entra en ése.
                Perfiles.entrar(juntado)
            activoId != null && propio == null -> {
                // El perfil ya no existe; tras un traslado recién hecho no se avisa.
                if (!Traslado.recienCambiada) {
                    app.avisar("Este perfil se ha eliminado desde otro dispositivo.", true)
                }
                // With an empty list no profile is entered.
                Perfiles.lista.firstOrNull()?.let { Perfiles.entrar(it) }
            }
        }
        // Cleared after every profiles event, so a recent transfer silences only the first
        // deletion notice that follows it.
        Traslado.recienCambiada = false
    }
    // Se vuelve a entrar en el perfil activo con sus datos recién cargados.
    Perfiles.actual?.let { actual ->
        Perfiles.lista.firstOrNull { it.id == actual.id }?.let { Perfiles.entrar(it) }
    }
    // A preferences change alone does not reload settings but still brings the TV side up to date.
    if ("ajustes" in cambiados || "preferencias" in cambiados) {
        Tv.alDiaConLaCuenta()
    }
}

/** La sesión caducó o se revocó: hay que volver a entrar. Se queda hasta darle a la X. */
private fun App.avisarSesionCaducada() = avisar(
    "Es necesario volver a iniciar sesión (posible cambio de contraseña en otro " +
        "dispositivo). Los cambios locales se sincronizarán al entrar.",
    true,
)

/** Aviso que se queda hasta darle a la X. */
private fun App.avisarUrgente(msg: String) = avisar(msg, true)

/** Se está viendo un vídeo o el mando de la tele está abierto. */
private fun App.reproduciendoOMando() = viendo || MandoTele.abierto != null

/** El vídeo en pantalla. */
private fun App.estaViendo() = viendo
