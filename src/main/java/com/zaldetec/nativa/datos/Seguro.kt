package com.zaldetec.nativa.datos

import android.content.Context
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Modo seguro automático para la app nativa:
 * - [activo]: se prende si las dos aperturas anteriores (o más) seguidas se cerraron antes de vivir
 *   VIVO_MS.
 * - [atrapar]: un fallo en una tarea de fondo queda registrado y no tira abajo la app. Seguro mismo
 *   es ese manejador, así que se pone tal cual en un contexto (`+ Seguro`).
 * - [iniciar]: muestra el rastro del último cierre por fallo y deja guardado el de un nuevo fallo.
 */
object Seguro : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) = atrapar.handleException(context, exception)

  /** Si esta apertura va en modo seguro. */
  @Volatile var activo: Boolean = false
    private set
  /** Tiempo con vida tras el que la apertura cuenta como buena y se reinicia el contador. */
  private const val VIVO_MS = 45_000L

  fun alIrse(context: Context) {
    try {
      val p = context.applicationContext.getSharedPreferences("guardia_app", Context.MODE_PRIVATE)
      // Leaving cleanly resets the count, so this opening won't count as short.
      if (p.getBoolean("abriendo", false)) p.edit().putBoolean("abriendo", false).putInt("seguidos", 0).apply()
    } catch (_: Exception) {}
  }

  private var iniciado = false

  fun iniciar(context: Context) {
    // A second call would count one more opening and wrap the crash handler around itself.
    if (iniciado) return           // montarlo una sola vez
    iniciado = true
    val ctx = context.applicationContext
    // Rastro guardado por el cierre anterior, si lo hubo.
    try {
      val f = File(ctx.filesDir, ARCHIVO)
      if (f.exists()) {
        val texto = f.readText().take(4000)
        // Deleted after reading, so each trace is shown only once.
        f.delete()
        Log.w("PlayerStream", "La última vez la app se cerró por un fallo:\n$texto")
      }
    } catch (_: Exception) {}
    // Cuenta las aperturas seguidas que no llegaron a vivir VIVO_MS; desde dos, esta arranca en modo seguro.
    try {
      val sp = ctx.getSharedPreferences("guardia_app", Context.MODE_PRIVATE)
      val abriendo = sp.getBoolean("abriendo", false)
      // A flag still set means the last opening reached neither VIVO_MS nor alIrse. For example,
      // the third opening after two short ones gets 2 and starts in safe mode.
      val seguidos = if (abriendo) sp.getInt("seguidos", 0) + 1 else 0  // la anterior se cerró bien = 0
      activo = seguidos >= 2
      // commit, not apply: the flag must be on disk before an early crash.
      sp.edit().putBoolean("abriendo", true).putInt("seguidos", seguidos).commit()
      if (seguidos > 0) Log.w("PlayerStream", "Apertura: las $seguidos últimas veces la app se cerró al poco de abrirse" + if (activo) "; esta vez, en modo seguro (como Ligero)" else "")
      // Tras VIVO_MS con vida, la apertura cuenta como buena.
      android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
        try { sp.edit().putBoolean("abriendo", false).putInt("seguidos", 0).commit() } catch (_: Exception) {}
      }, VIVO_MS)
    } catch (_: Exception) {}
    val anterior = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { hilo, e ->
      try {
        File(ctx.filesDir, ARCHIVO).writeText("${java.util.Date()} · hilo ${hilo.name}\n${e.stackTraceToString().take(6000)}")
      } catch (_: Throwable) {}
      // With no earlier handler the process is ended here; otherwise the earlier one handles the
      // crash.
      if (anterior == null) {
        android.os.Process.killProcess(android.os.Process.myPid())
        kotlin.system.exitProcess(10)
      }
      anterior.uncaughtException(hilo, e)
    }
  }

  /** Un fallo en una tarea de fondo queda registrado y la app sigue. */
  val atrapar: CoroutineExceptionHandler = CoroutineExceptionHandler { _, e ->
    try { Log.w("PlayerStream", "Fallo en una tarea de fondo (la app sigue): ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString().take(1500)}") } catch (_: Throwable) {}
  }

  private const val ARCHIVO = "ultimo_cierre.txt"
}
