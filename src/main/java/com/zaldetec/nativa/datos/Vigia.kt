package com.zaldetec.nativa.datos

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Semaphore

/**
 * Vigilante con plan: un bucle pregunta al [Planificador] qué trabajos tocan, los lanza y duerme hasta
 * el siguiente hueco o hasta que alguien lo despierte.
 */
open class Vigia(
    private val reloj: () -> Long = { System.currentTimeMillis() },
    private val sinRedAhora: () -> Boolean = { Red.ya },
    private val delante: Flow<Boolean>? = null,
    internal val trasFallo: Long = 5_000L,
    private val atascado: Long = 12 * 60_000L,
    private val guardia: Long = 60_000L,
) {
    private val plan = Planificador()
    private val trabajos = ConcurrentHashMap<String, Trabajo>()
    private val sondas = ConcurrentHashMap<Any, () -> Boolean>()
    internal val enCurso = ConcurrentHashMap<String, Pair<Deferred<Boolean>, Long>>()
    // Conflated: several wake-ups before the loop reads them collapse into one.
    internal val aviso = Channel<Unit>(Channel.CONFLATED)
    internal val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    val veces = ConcurrentHashMap<String, Int>()
    @Volatile
    private var bucle: Job? = null

    /** Como mucho cuatro trabajos a la vez; los que van fuera del cupo no esperan. */
    private val aLaVez = Semaphore(4)

    internal class Trabajo(
        val f: FuenteVigilada,
        val activa: () -> Boolean,
        val hacer: suspend () -> Boolean,
    )

    /** Veces que se ha tenido que arrancar otra vez el bucle. */
    @Volatile
    var rearranques = 0
        private set

    @Volatile
    private var ultimaVuelta = 0L
    @Volatile private var empezado = false
    @Volatile private var generacion = 0

    private fun arrancarElBucle() {
        // La generación va con el lanzamiento: si el bucle de antes sigue dando vueltas, se extingue solo
        // al ver que ya no es la suya.
        synchronized(this) {
            generacion++
            val mia = generacion
            bucle?.cancel()
            ultimaVuelta = monotono()
            bucle = alcance.launch { buclePrincipal(mia) }
        }
    }

    private suspend fun buclePrincipal(mia: Int) {
        // An older loop that missed its cancel stops here once a newer launch has bumped the
        // generation.
        while (mia == generacion) {
            val espera = try {
                unaVuelta()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation must propagate; catching it here would keep a cancelled loop
                // spinning.
                throw e
            } catch (e: Throwable) {
                Log.w("PlayerStream", "Vigilante: ${e.message ?: e.javaClass.simpleName}")
                trasFallo
            }
            // A stale loop leaves without touching ultimaVuelta, which now belongs to the newer
            // loop.
            if (mia != generacion) return
            ultimaVuelta = monotono()
            // Duerme hasta su hueco o hasta que alguien toque.
            withTimeoutOrNull(espera) { aviso.receive() }
        }
    }

    private fun despertar() {
        aviso.trySend(Unit)
        vigilarElBucle()
    }

    private fun lanzar(nombre: String, vez: Int) {
        val t = trabajos[nombre] ?: run {
            // Ya no hay trabajo con ese nombre: se devuelve al plan.
            synchronized(plan) { plan.devolver(nombre, vez) }
            return
        }
        alcance.launch {
            var ok = false
            var empezo = false
            var obtuvo = false
            // Los que van fuera del cupo no hacen cola.
            val carril = if (t.f.fueraDelCupo) null else aLaVez
            try {
                carril?.acquire()
                // Set only after acquire returns, so a coroutine cancelled while waiting for a
                // slot never releases one it did not take.
                obtuvo = carril != null
                if (reproduciendo && !t.f.soloViendo) return@launch
                empezo = true
                // Si la de antes sigue viva y aún no lleva dos topes, esta vez se salta.
                val carrera = enCurso[nombre]
                // A previous run that is still alive only blocks this one for two topes from its
                // start; with a tope of 30 s, after 60 s a new run starts alongside the old one.
                if (carrera != null && !carrera.first.isCompleted && monotono() - carrera.second < 2 * t.f.tope) {
                    Log.w("PlayerStream", "Vigilante ($nombre): la de antes aún no ha acabado: esta vez, no")
                    return@launch
                }
                veces.merge(nombre, 1, Int::plus)
                // This runs in alcance, not as a child of this launch, so it keeps running if this
                // coroutine ends; hence the explicit cancel on timeout.
                val hecho = alcance.async { t.hacer() }.also {
                    val par = it to monotono()
                    enCurso[nombre] = par
                    // Removes only if the entry is still this pair, so a slow earlier run
                    // finishing late cannot erase the record of a newer one.
                    it.invokeOnCompletion { _ -> enCurso.remove(nombre, par) }
                }
                // Se le espera como mucho su tope; si no acaba, se da por fallida y se cancela.
                ok = try {
                    withTimeoutOrNull(t.f.tope) { hecho.await() } ?: run {
                        Log.w("PlayerStream", "Vigilante ($nombre): más de ${t.f.tope / 1000} s: se da por fallida (la próxima, a su ritmo)")
                        hecho.cancel()
                        false
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // If this coroutine itself was cancelled, the exception is rethrown; otherwise
                    // the cancellation came from the work and counts as a failure.
                    currentCoroutineContext().ensureActive()
                    false
                } catch (e: Exception) {
                    Log.w("PlayerStream", "Vigilante ($nombre): ${e.message ?: e.javaClass.simpleName}")
                    false
                }
            } finally {
                // Todo camino acaba en el plan: si empezó, acaba; si no, se devuelve.
                if (carril != null && obtuvo) carril.release()
                // Every path ends here exactly once: a run that got past the playback check
                // reports its result, while one that stopped earlier (no slot, or playing and not
                // soloViendo) is handed back without counting as a run.
                synchronized(plan) { if (empezo) plan.acaba(nombre, ok, vez) else plan.devolver(nombre, vez) }
                aviso.trySend(Unit)
            }
        }
    }

    internal fun ahora(): Long = reloj()
    // Monotonic milliseconds, used for timeouts and staleness so wall-clock changes do not affect
    // them; the plan uses reloj instead.
    private fun monotono(): Long = System.nanoTime() / 1_000_000

    /** Pide un trabajo ya (o dentro de `demoraMs`). */
    fun pedir(nombre: String, demoraMs: Long = 0) {
        synchronized(plan) { plan.pedir(nombre, demoraMs, ahora()) }
        despertar()
    }

    /** Una vuelta del bucle: lanza lo que toca y devuelve cuánto dormir hasta la siguiente. */
    private fun unaVuelta(): Long {
            // Solo cuentan los trabajos que ahora dicen estar activos.
            val activas = trabajos.filterValues { try { it.activa() } catch (e: Exception) { false } }.keys
            val activa = { nombre: String -> nombre in activas }
            sondas.forEach { (id, sonda) ->
                if (try { sonda() } catch (e: Exception) { false }) synchronized(plan) { plan.latido(id, ahora()) }
            }
            val sinRed = try { sinRedAhora() } catch (e: Exception) { false }
            // Se decide bajo la cerradura del plan y se lanza fuera de ella.
            val salidas = synchronized(plan) {
                plan.alCambiarLaRed(sinRed, ahora())
                val preparadas = plan.tocan(ahora(), activa).map { it to plan.empieza(it, ahora()) }
                plan.avisos.forEach { Log.w("PlayerStream", "Vigilante: $it") }
                plan.avisos.clear()
                preparadas
            }
            salidas.forEach { (nombre, vez) ->
                try {
                    lanzar(nombre, vez)
                } catch (e: Throwable) {
                    Log.w("PlayerStream", "Vigilante ($nombre): no se ha podido lanzar: ${e.message ?: e.javaClass.simpleName}")
                    // If launching fails, the turn is handed back so the plan does not leave the
                    // job marked as running.
                    synchronized(plan) { plan.devolver(nombre, vez) }
                }
            }
            // Measured after launching, so the jobs just started are already reflected in the
            // sleep time.
            val espera = synchronized(plan) { plan.espera(ahora(), activa) }
            return espera
        }

    private fun vigilarElBucle() {
        // Before empezar nothing restarts the loop, so wake-ups only leave a signal in aviso.
        if (!empezado) return
        val paralelo = bucle
        val parado = paralelo == null || !paralelo.isActive
        // Catches a loop that is still alive but has not finished a turn within atascado, for
        // example one stuck inside a turn.
        if (parado || monotono() - ultimaVuelta > atascado) {
            rearranques++
            Log.w("PlayerStream", "Vigilante: el bucle ${if (parado) "había parado" else "no daba vueltas"}: otra vez")
            arrancarElBucle()
        }
    }

    /** `sonda`: mientras diga que sí, el vídeo da latidos al plan; `null` la quita. */
    fun alAbrirVideo(id: Any, sonda: (() -> Boolean)? = null) {
        if (sonda != null) sondas[id] = sonda else sondas.remove(id)
        synchronized(plan) { plan.abrir(id, ahora()) }
        despertar()
    }
    fun alCerrarVideo(id: Any) {
        sondas.remove(id)
        synchronized(plan) { plan.cerrar(id, ahora()) }
        despertar()
    }
    fun alCambiarLaRed(sinRed: Boolean) {
        synchronized(plan) { plan.alCambiarLaRed(sinRed, ahora()) }
        despertar()
    }

    fun alPausar(pausado: Boolean) {
        synchronized(plan) { plan.pausar(pausado, ahora()) }
        despertar()
    }

    fun empezar() {
        if (empezado) return
        empezado = true
        synchronized(plan) { plan.empezado = ahora() }
        delante?.let {
            // Collection is restarted trasFallo after any failure and runs for as long as alcance
            // lives.
            alcance.launch { while (true) {
                try {
                    it.collect { alDelante -> synchronized(plan) { plan.alCambiarDelante(alDelante, ahora()) }; aviso.trySend(Unit) }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Throwable) { Log.w("PlayerStream", "Vigilante (delante): ${e.message ?: e.javaClass.simpleName}") }
                delay(trasFallo)
            } }
        }
        arrancarElBucle()
        alcance.launch {
            // Cada `guardia` revisa que el bucle siga vivo y dando vueltas.
            while (true) {
                delay(guardia)
                try { vigilarElBucle() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Throwable) {}
            }
        }
    }

    internal fun matarElBucleParaPruebas() {
        bucle?.cancel()
    }

    /** Si el plan cree que ahora se está viendo algo. */
    val reproduciendo: Boolean get() = synchronized(plan) { plan.viendo(ahora()) }

    /** Para pruebas: corta el bucle y todo el alcance. */
    internal fun pararParaPruebas() {
        // Bumping the generation first makes any loop that ignores the cancel exit at its next
        // check.
        generacion++
        bucle?.cancel()
        alcance.coroutineContext[Job]?.cancel()
    }

    /** Registra el trabajo de una fuente y la pone en el plan. */
    fun vigilar(
        fuente: FuenteVigilada,
        activa: () -> Boolean = { true },
        hacer: suspend () -> Boolean,
    ) {
        trabajos[fuente.nombre] = Trabajo(fuente, activa, hacer)
        synchronized(plan) { plan.poner(fuente) }
        despertar()
    }
}
