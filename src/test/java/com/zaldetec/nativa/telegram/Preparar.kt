package com.zaldetec.nativa.telegram

import android.os.Looper
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lo que el arranque (Principal.kt) deja listo para Telegram y los bots, con los datos de esta prueba. */
internal fun prepararTelegram() {
    Anfitrion.instalarAlmacen()
    val ctx = RuntimeEnvironment.getApplication()
    Datos.vaciar()  // lo que otra prueba dejó por guardar va a su carpeta, no a la de esta
    Datos.iniciar(ctx)
    listOf("comunes", "bots").forEach { Datos.borrar(it) }  // y lo que Datos recuerda en memoria de ellas
    Comunes.cargar()
    Telegram.iniciar(ctx)
    Bots.iniciar(ctx)
    Bots.olvidarChats()
}

/** Corre [bloque] fuera del hilo principal mientras este atiende lo que la app le manda (Dispatchers.Main). */
internal fun <T> esperar(bloque: suspend () -> T): T {
    val tarea = CoroutineScope(Dispatchers.IO).async { bloque() }
    val hasta = System.currentTimeMillis() + Anfitrion.PLAZO
    while (!tarea.isCompleted) {
        check(System.currentTimeMillis() < hasta) { "no acaba" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    return runBlocking { tarea.await() }
}
