package com.zaldetec.nativa.catalogo

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import java.time.Duration
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf

/** What the start (Principal.kt) leaves ready for the catalogue: data, shared settings, the profile [perfil]
 *  and the TMDB cache; with [claveTmdb] as the TMDB key (null: free mode). */
internal fun prepararPerfil(perfil: String, claveTmdb: String? = null): Application {
    Anfitrion.instalarAlmacen()
    val ctx = RuntimeEnvironment.getApplication()
    Datos.iniciar(ctx)
    Comunes.cargar()
    if (claveTmdb == null) Comunes.valores.remove("tmdb_clave") else Comunes.valores["tmdb_clave"] = claveTmdb
    Ajustes.cargar(perfil)
    Tmdb.cargar(ctx)
    return ctx
}

/** Runs [bloque] with Tmdb's own HTTP client (its field `red`) sending every request to [servidor]. */
internal fun <T> tmdbEn(servidor: ServidorLocal, bloque: () -> T): T {
    val campo = Tmdb::class.java.getDeclaredField("red").apply { isAccessible = true }
    val antes = campo.get(null) as OkHttpClient
    campo.set(null, servidor.desviar(antes))
    try { return bloque() } finally { campo.set(null, antes) }
}

/** Lets the main looper run (Dispatchers.Main) until [hecho] holds, for at most [Anfitrion.PLAZO]. */
internal fun hastaQue(hecho: () -> Boolean): Boolean {
    val fin = System.currentTimeMillis() + Anfitrion.PLAZO
    while (!hecho()) {
        if (System.currentTimeMillis() > fin) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    return true
}
