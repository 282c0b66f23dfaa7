package com.zaldetec.nativa.datos

/**
 * Quién toca ir a buscar datos nuevos y cuándo parar, para no gastar red ni
 * datos cuando no se mira.
 *
 * Todo él es cálculo puro: le pasas la hora y te dice qué toca.
 *
 *  - Hay dos modos: se está viendo (solo tocan las fuentes soloViendo que se
 *    hayan pedido) y no se está viendo (cada fuente sigue su horario).
 *  - Cada fuente sigue un horario (primera, cada) y uno personal por encima:
 *    pedir() adelanta la siguiente vuelta. Las fuentes soloViendo solo se
 *    piden mientras se mira.
 */
class Planificador(
    private val margen: Long = 1_500,
    private val holgura: Long = 2_000,
    private val tic: Long = 30_000,
    private val caduca: Long = 180_000,
    private val pruebaSinRed: Long = 600_000,
) {

    companion object {
        const val GRACIA = 60_000L          // de sobra tras el tope de cada vigilancia
        const val OLVIDO = 43_200_000L      // circuitos abandonados: a las 12 h se olvidan
        const val QUIETO = 600_000L        // lo más que se aguarda entre revisiones
        const val SALTO = 2_000L
        const val SOLO = "reproduciendo"    // la clave de la mirada que abre alReproducir()
    }

    /** Hay aviso de que no hay red y ningún arranque de red lo ha desmentido. */
    val sinRed: Boolean get() = redAviso && !redDesmentida

    /** Estado de una fuente vigilada. */
    class Estado(val f: FuenteVigilada) {
        var ultima: Long? = null   // último arranque apuntado
        // Hora a la que se ha pedido la siguiente vuelta.
        var pedida: Long? = null
        var inicio: Long = 0       // cuándo arrancó la que está en marcha
        var enMarcha = false       // hay un proceso arrancado y sin apuntar
        var fallo = false          // el último intento falló
        var vez: Int = 0      // número del último intento: los resultados de
                               // intentos anteriores no cuentan

        var antes: Pair<Long?, Long?>? = null   // lo apuntado antes de arrancar
    }

    /** Una mirada abierta: si está en pausa y cuándo dio su último latido. */
    class Abierto(var pausa: Boolean, var latido: Long)

    private val fuentes = LinkedHashMap<String, Estado>()
    private val abiertos = LinkedHashMap<Any, Abierto>()
    /** Hasta cuándo se aguarda tras dejar de mirar antes de volver a revisar. */
    private var esperaHasta: Long = 0
    var reproduciendo = false
        private set
    /** La última mirada que se abrió: la que pone en pausa pausar(). */
    private var ultimoAbierto: Any? = null
    /** Desde cuándo se cuentan la rejilla y la primera vuelta. */
    var empezado: Long = 0
    /** Última hora vista: para notar cuando el reloj va hacia atrás. */
    private var reloj: Long? = null
    /** Aviso de que no hay red; queda desmentido si un arranque de red acaba bien. */
    private var redAviso = false
    private var redDesmentida = false
    /** En primer plano. */
    var delante = true
        private set
    /** Lo que ha pasado por debajo, para que el panel lo cuente. */
    val avisos = ArrayList<String>()

    /**
     * Olvida las miradas abandonadas y dice si se está viendo: hay alguna
     * mirada abierta, sin pausa y con un latido reciente.
     */
    private fun revisar(t: Long): Boolean {
        var m = false
        abiertos.entries.removeIf { t - it.value.latido > OLVIDO }
        val u = ultimoAbierto
        // If the last opened mirada was forgotten, pausar() falls back to the one at the end of
        // the map, which is the most recently opened.
        if (u != null && u !in abiertos) ultimoAbierto = abiertos.keys.lastOrNull()
        for (a in abiertos.values) {
            if (!a.pausa && t - a.latido <= caduca) { m = true; break }
        }
        // When viewing stops, revision is held off for margen ms. With margen 1 500 and t = 10
        // 000, nothing runs before 11 500.
        if (reproduciendo && !m) esperaHasta = t + margen
        reproduciendo = m
        return m
    }

    private fun rejilla(t: Long): Long {
        // La rejilla cuenta tics desde empezado.
        return (maxOf(0L, t - empezado) / tic + 1) * tic + empezado
    }

    // --- cuándo toca ---------------------------------------------------

    private fun redDeja(e: Estado, t: Long) = !(e.f.deRed && sinRed) || e.ultima?.let { t - it >= pruebaSinRed } ?: true

    private fun puede(e: Estado, trasPuerta: (String) -> Boolean, t: Long) =
        !e.enMarcha && redDeja(e, t) && trasPuerta(e.f.nombre)

    /** Suelta las que llevan en marcha más que su tope y la gracia. */
    private fun soltarColgadas(t: Long) {
        for (e in fuentes.values) if (e.enMarcha && t - e.inicio > e.f.tope + GRACIA) {
            e.enMarcha = false
            e.fallo = true
            avisos += "${e.f.nombre}: lleva más de ${e.f.tope / 1000} s sin acabar: se suelta"
        }
    }

    /** Si el reloj va hacia atrás, mueve con él todo lo apuntado. */
    private fun mirarReloj(t: Long) {
        val r = reloj
        // Only backward jumps of more than 2 s shift the record. Smaller ones are absorbed because
        // reloj keeps the maximum, and forward jumps just move reloj ahead.
        if (r != null && t < r - 2_000) {
            // d is negative. Every stored time moves by the same amount, so intervals like t -
            // ultima keep their sign and size.
            val d = t - r
            empezado += d
            esperaHasta += d
            for (x in fuentes.values) {
                x.ultima = x.ultima?.plus(d)
                x.pedida = x.pedida?.plus(d)
                x.inicio += d
            }
            for (a in abiertos.values) a.latido += d
            avisos += "el reloj ha ido ${-d / 1000} s hacia atrás: lo apuntado, con él"
            reloj = t
        } else reloj = maxOf(r ?: t, t)
    }

    /** Si toca la fuente cuando no se está viendo. */
    private fun toca(e: Estado, t: Long): Boolean {
        if (e.f.soloViendo) return false
        val a = e.pedida != null && e.pedida!! <= t
        if (!delante) return a && e.f.tambienDetras
        if (a) return true
        val u = e.ultima
        return if (u == null) e.f.primera?.let { empezado + it <= t } ?: false
               else u + e.f.cada <= t + holgura
    }

    /** Mientras se ve, solo tocan las soloViendo que se han pedido. */
    private fun tocaViendo(e: Estado, t: Long): Boolean {
        if (!e.f.soloViendo) return false
        val a = e.pedida != null && e.pedida!! <= t
        return a && (delante || e.f.tambienDetras)
    }

    // --- el bucle lo usa así ---------------------------------------------

    /** Las fuentes que tocan a esta hora. */
    fun tocan(t: Long, trasPuerta: (String) -> Boolean = { true }): List<String> {
        mirarReloj(t); soltarColgadas(t)
        val v = revisar(t)
        // Requests for soloViendo sources are dropped as soon as nobody is watching, so they do
        // not fire later.
        if (!v) for (e in fuentes.values) if (e.f.soloViendo) e.pedida = null   // lo que no se mira, no se pide
        if (!v && t < esperaHasta) return listOf()
        return fuentes.values
            .filter { puede(it, trasPuerta, t) && if (v) tocaViendo(it, t) else toca(it, t) }
            .map { it.f.nombre }
    }

    /** Cuánto hay que aguardar para volver a mirar. */
    fun espera(t: Long, trasPuerta: (String) -> Boolean = { true }): Long {
        mirarReloj(t)
        val v = revisar(t)
        // Tras dejar de mirar se aguarda hasta esperaHasta.
        if (!v && t < esperaHasta) return (esperaHasta - t).coerceIn(250, QUIETO)
        var hasta = if (v || !delante) t + QUIETO else rejilla(t)
        if (v) {
            // revisar treats a latido as live while t - latido <= caduca, so +1 is the first
            // millisecond at which it expires.
            hasta = minOf(hasta, t + 30_000)
            // Cada mirada sin pausa, cuando caduque su latido.
            for (a in abiertos.values) if (!a.pausa) hasta = minOf(hasta, a.latido + caduca + 1)
        }
        for (e in fuentes.values) {
            // soltarColgadas uses a strict >, so the wake-up is one millisecond past tope +
            // GRACIA.
            if (e.enMarcha) hasta = minOf(hasta, e.inicio + e.f.tope + GRACIA + 1)
            else if (puede(e, trasPuerta, t)) {
                if (v) {
                    // Mirando solo cuentan las soloViendo pedidas.
                    val p = e.pedida
                    if (e.f.soloViendo && p != null && (delante || e.f.tambienDetras)) hasta = minOf(hasta, p)
                    continue
                }
                if (e.f.soloViendo) continue
                val b = e.pedida
                if (b != null && (delante || e.f.tambienDetras)) hasta = minOf(hasta, b)
                if (delante && e.ultima == null) e.f.primera?.let { hasta = minOf(hasta, empezado + it) }
            }
        }
        return (hasta - t).coerceIn(250, QUIETO)
    }

    /** Apunta el arranque de una fuente y devuelve su número de intento. */
    fun empieza(nombre: String, t: Long): Int {
        mirarReloj(t)
        val e = fuentes[nombre] ?: return 0
        // This is saved so that devolver() can undo the start.
        e.antes = e.ultima to e.pedida
        e.enMarcha = true
        e.ultima = t
        e.inicio = t
        // Attempt numbers start at 1. Results from earlier attempts no longer match, and
        // acaba()/devolver() ignore them.
        val vez = ++e.vez
        // Only a request that is already due is consumed. One set for later stays in place.
        e.pedida?.let { if (it <= t) e.pedida = null }
        return vez
    }

    /** Apunta cómo acabó un intento. */
    fun acaba(nombre: String, avenencia: Boolean, vez: Int? = null) {
        val e = fuentes[nombre] ?: return
        if (vez != null && vez != e.vez) return // de un intento viejo no se hace caso
        e.enMarcha = false
        e.fallo = !avenencia
        // A network success while the warning is up makes sinRed false until the warning changes
        // again.
        if (avenencia && e.f.deRed && redAviso) redDesmentida = true
    }

    /** Deshace un arranque: lo apuntado antes vuelve a sus marcas. */
    fun devolver(nombre: String, vez: Int? = null) {
        val e = fuentes[nombre] ?: return
        if (vez != null && vez != e.vez) return
        e.antes?.let { (u, p) ->
            e.ultima = u
            // The earlier of the current and the saved request is kept, so a pedir() made during
            // the run is not lost.
            if (p != null) e.pedida = minOf(e.pedida ?: p, p)
        }
        e.enMarcha = false
        // fallo no se toca aquí.
    }

    fun enMarcha(nombre: String) = fuentes[nombre]?.enMarcha == true

    fun pedir(nombre: String, antesMs: Long, t: Long) {
        mirarReloj(t)
        val e = fuentes[nombre] ?: return
        // Of several requests, the earliest wins.
        e.pedida = minOf(e.pedida ?: Long.MAX_VALUE, t + antesMs)
    }

    /** Al volver al primer plano se piden las que llevan más de alVolverTras sin arrancar. */
    fun alCambiarDelante(delante: Boolean, t: Long) {
        mirarReloj(t)
        if (delante && !this.delante) {
            for (e in fuentes.values) {
                val tras = e.f.alVolverTras ?: continue
                // A source that has never started is measured from empezado.
                if (t - (e.ultima ?: empezado) > tras) pedir(e.f.nombre, 0, t)
            }
        }
        this.delante = delante
    }

    /** Al quitarse el aviso de falta de red se piden otra vez las de red que fallaron. */
    fun alCambiarLaRed(redAviso: Boolean, t: Long) {
        mirarReloj(t)
        if (redAviso == this.redAviso) return
        if (this.redAviso && !redAviso) {
            for (e in fuentes.values) if (e.fallo && e.f.deRed) pedir(e.f.nombre, 0, t)
        }
        this.redAviso = redAviso
        // Any change of the warning voids an earlier disproof.
        redDesmentida = false
    }

    fun alReproducir(reproduce: Boolean, t: Long) {
        if (reproduce) abrir(SOLO, t) else cerrar(SOLO, t)
    }

    /** Abre una mirada, con el momento de su último latido. */
    fun abrir(id: Any, t: Long) {
        mirarReloj(t)
        // Removing first moves the key to the end of the LinkedHashMap, so keys.lastOrNull() in
        // revisar finds it.
        abiertos.remove(id); abiertos[id] = Abierto(false, t)   // el último queda al fondo
        ultimoAbierto = id
        revisar(t)
    }

    fun latido(id: Any, t: Long) { mirarReloj(t); abiertos[id]?.latido = t; revisar(t) }

    fun cerrar(id: Any, t: Long) { mirarReloj(t); abiertos.remove(id); revisar(t) }

    /** Pone en pausa o reanuda la última mirada abierta. */
    fun pausar(pausa: Boolean, t: Long) {
        mirarReloj(t)
        val a = ultimoAbierto?.let { abiertos[it] } ?: return
        a.pausa = pausa
        // Resuming refreshes the latido, so the mirada counts as live straight away.
        if (!pausa) a.latido = t
        revisar(t)
    }

    fun viendo(t: Long): Boolean {
        mirarReloj(t)
        return revisar(t)
    }

    fun nombres(): List<String> = fuentes.keys.toList()

    /**
     * Putting a source with the same name again replaces its Estado and loses its times and
     * attempt number.
     */
    fun poner(f: FuenteVigilada) { fuentes[f.nombre] = Estado(f) }
}
