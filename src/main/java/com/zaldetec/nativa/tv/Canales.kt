package com.zaldetec.nativa.tv

import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.pantallas.historialApagado
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

// La lectura de canales: el guardián de planes y el alcance de fuentes
object Canales {
    /**
     * At most 3000 rows; the least recently used ones are dropped.
     */
    private val filas = LruCache<Long, FilaCanal>(3000)
    private val guias = ConcurrentHashMap<Long, Pair<Long, List<ProgramaGuia>>>()
    private val canonicas = ConcurrentHashMap<String, String>()
    @Volatile private var deporteHecho: Pair<String, List<Pair<Long, String>>>? = null
    @Volatile private var gruposHechos: Pair<Int, List<GrupoTv>>? = null
    var guiasPuestas by mutableIntStateOf(0)
        private set

    class Enviado(
        val fila: FilaCanal,
        val abrir: AbrirCanal,
    )

    @Volatile
    var enviado: Enviado? = null

    // El id fijo del canal enviado
    const val ID_ENVIADO = -2L

    private val pidiendo: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * SupervisorJob keeps one failed load from cancelling later ones.
     */
    private val porDetras = CoroutineScope(Dispatchers.IO + SupervisorJob() + Seguro.atrapar)

    fun canonica(s: String): String {
        canonicas[s]?.let { return it }
        // On failure it returns s without caching it, so the next call tries again.
        val c = (try { Tv.base.claveCanonica(s) } catch (e: Exception) { null }) ?: return s
        canonicas[s] = c
        return c
    }

    fun claveDe(c: FilaCanal): String = "${c.fuente}|${c.clave}"

    fun favoritosVistos(): List<String> = vistas(favoritos())

    // El número que ve el usuario: con 'juntar', el seguido; si no, el propio
    // número o, si tampoco hay, el orden.
    fun numero(c: FilaCanal): Int =
        c.takeIf { juntar() }?.seguido ?: c.numero ?: c.orden

    const val FAVORITOS = "fav"
    const val RECIENTES = "rec"
    const val TODOS = "todos"
    const val BUSCAR = "buscar"
    const val DEPORTES = "dep:"

    // Vistas de grupo ('g:') o de lista propia ('l:')
    fun delUsuario(vista: String): Boolean = vista.startsWith("g:") || vista.startsWith("l:")

    fun favoritos(): List<String> = Ajustes.lista("tv_favoritos", emptyList())

    fun esFavorito(c: FilaCanal) =
        Planes.favoritosTv() && vistas(favoritos()).contains(claveDe(c))

    fun alternarFavorito(c: FilaCanal): Boolean {
        // The sent channel is not in the base, so it cannot be a favourite.
        if (!Planes.favoritosTv() || c.id == ID_ENVIADO) return false
        val cl = claveDe(c)
        val actual = favoritos()
        // Compares by canonical key, and the filter drops every canonical duplicate. Toggling
        // twice leaves the list without the channel.
        val ahora = actual.none { canonica(it) == cl }
        Ajustes.poner("tv_favoritos", actual.filter { canonica(it) != cl } + if (ahora) listOf(cl) else emptyList())
        return ahora
    }

    // Intercambia un favorito con el que está 'dir' posiciones más allá
    fun moverFavorito(cl: String, dir: Int): Boolean {
        val f = vistas(favoritos()).toMutableList()
        val i = f.indexOf(cl); val j = i + dir
        // i < 0 means the key is not among the visible favourites.
        if (i < 0 || j < 0 || j >= f.size) return false
        // Swaps f[i] and f[j] in one expression.
        f[i] = f[j].also { f[j] = f[i] }
        Ajustes.poner("tv_favoritos", f)
        return true
    }

    private const val TOPE_RECIENTES = 30
    fun recientes(): List<String> = Ajustes.lista("tv_recientes", emptyList())
    fun apuntarReciente(c: FilaCanal) {
        if (historialApagado()) return
        val cl = claveDe(c)
        // Puts it first, removes earlier copies by canonical key and keeps the 30 most recent.
        val nueva = (listOf(cl) + recientes().filter { canonica(it) != cl }).take(TOPE_RECIENTES)
        // Skips the write when nothing changes, for example when it is already first.
        if (nueva != recientes()) Ajustes.poner("tv_recientes", nueva)
    }
    fun quitarReciente(cl: String) {
        Ajustes.poner("tv_recientes", recientes().filter { canonica(it) != cl })
    }
    fun vaciarRecientes() = Ajustes.poner("tv_recientes", emptyList<String>())

    // Lo que estaban viendo ('tv_ultimo_<perfil>'): canal + grupo
    fun ultimo(): Pair<String, String>? {
        val id = Perfiles.actual?.id ?: return null
        val v = Aparato.valores["tv_ultimo_$id"] as? Map<*, *> ?: return null
        val canal = v["canal"]?.toString()?.takeIf { it.isNotEmpty() } ?: return null
        return canal to (v["grupo"]?.toString() ?: TODOS)
    }
    fun apuntarUltimo(c: FilaCanal, grupo: String) {
        val id = Perfiles.actual?.id ?: return
        Aparato.poner("tv_ultimo_$id", mapOf("canal" to claveDe(c), "grupo" to grupo))
    }

    // Vacía las cachés
    fun olvidar() {
        // guiasPuestas is not reset, and neither are enviado or faltanDe.
        filas.evictAll(); guias.clear(); gruposHechos = null; canonicas.clear()
        deporteHecho = null
    }

    // Lo que falta de una lista propia, por su id negativo
    fun queFalta(vista: String, id: Long): String? =
        if (id < 0) faltanDe[vista]?.get(id) else null

    private val faltanDe =
        ConcurrentHashMap<String, Map<Long, String>>()

    // Los canales de una vista, en orden.
    fun ids(vista: String, q: String = ""): LongArray {
        // A closed view lists nothing, even if there are matches.
        if (cerrado(vista) != null) return LongArray(0)
        return try {
            val alcance = fuentesVistas()
            when (vista) {
                FAVORITOS -> // Solo los de las fuentes vistas
                    Tv.base.idsDeClaves(favoritos().filter { it.substringBefore('|') in alcance })
                RECIENTES ->
                    Tv.base.idsDeClaves(recientes().filter { it.substringBefore('|') in alcance })
                TODOS -> Tv.base.idsDeFuentes(alcance)
                BUSCAR -> Tv.base.buscar(q, alcance)
                else ->
                    if (vista.startsWith(DEPORTES)) {
                        val dep = vista.removePrefix(DEPORTES)
                        canalesDeDeporte().filter { dep == TODOS || it.second == dep }
                            .map { it.first }.toLongArray()
                    } else if (vista.startsWith("g:")) {
                        val g = vista.removePrefix("g:")
                        Tv.base.idsDeGrupo(
                            g.substringBefore('|'), g.substringAfter('|', g),
                        )
                    } else if (vista.startsWith("l:")) {
                        val lista = MisListas.deClave(vista) ?: return LongArray(0)
                        val fuentes = Tv.fuentesDeCanales().toSet() // lo global
                        val faltan = HashMap<Long, String>()
                        MiLista.ids(lista.canales, { clave ->
                            if (clave.substringBefore('|') in fuentes)
                                Tv.base.idsDeClaves(listOf(clave)).firstOrNull()
                            else null // de una fuente que no está entre las de canales
                        }, faltan).also { faltanDe[vista] = faltan }
                    } else {
                        LongArray(0)
                    }
            }
        } catch (e: Exception) {
            LongArray(0)
        }
    }

    // La vista 'todos' y la posición del canal en ella; si no está, la de todas las fuentes
    fun enTodos(id: Long): Pair<LongArray, Int>? {
        val todos = ids(TODOS)
        // Searches the current scope first, then every channel source.
        todos.indexOf(id).takeIf { it >= 0 }?.let { return todos to it }
        val global = try {
            Tv.base.idsDeFuentes(Tv.fuentesDeCanales())
        } catch (e: Exception) {
            return null
        }
        return global.indexOf(id).takeIf { it >= 0 }?.let { global to it }
    }

    // Los ids del canal en cada fuente que lo emite
    fun emisiones(c: FilaCanal): LongArray =
        try { Tv.base.emisiones(c.id) } catch (e: Exception) { longArrayOf(c.id) }

    // La fuente elegida para ver, por perfil
    private fun claveVista() = "tv_fuente_vista_${Perfiles.actual?.id ?: ""}"

    /**
     * A saved source that is no longer among the channel sources is ignored, so the scope falls
     * back to all of them.
     */
    fun fuenteVista(): String? =
        Aparato.valores[claveVista()]?.toString()?.takeIf { it in Tv.fuentesDeCanales() }

    fun ponerFuenteVista(fuente: String?) {
        Aparato.poner(claveVista(), fuente)
        Tv.tocar()
    }

    // El alcance: la fuente vista si sigue siendo válida; si no, todas las fuentes de canales
    fun fuentesVistas(): List<String> =
        fuenteVista()?.let { listOf(it) } ?: Tv.fuentesDeCanales()

    // Pares (id, deporte), cacheados por versión del catálogo, alcance y 'juntar'
    fun canalesDeDeporte(): List<Pair<Long, String>> {
        // Any change in catalogue version, scope or 'juntar' makes a new key and forces a new
        // query.
        val llave = "${Tv.version}|${fuentesVistas()}|${juntar()}"
        deporteHecho?.let { (k, v) -> if (k == llave) return v }
        val v: List<Pair<Long, String>> =
            try { Tv.base.canalesDeDeporte(fuentesVistas()) } catch (e: Exception) { emptyList() }
        deporteHecho = llave to v
        return v
    }

    // Los grupos de las fuentes vistas, cacheados por versión del catálogo
    fun grupos(): List<GrupoTv> {
        val v = Tv.version
        gruposHechos?.let { (ver, g) -> if (ver == v) return g }
        val r = mutableListOf<GrupoTv>()
        for (tv in fuentesVistas().mapNotNull { Tv.de(it) }) {
            for ((nombre, n) in try { Tv.base.grupos(tv.id) } catch (e: Exception) { emptyList() }) {
                val vista = "g:${tv.id}|$nombre"
                r.add(GrupoTv(vista, nombre.ifEmpty { "Sin grupo" }, tv.id, nombre, n))
            }
        }
        gruposHechos = v to r
        return r
    }

    // Bloqueos guardados: 'canales' (claves) y 'grupos' ('fuente|grupo')
    private fun bloqueos(): Map<String, List<String>> {
        val v = Ajustes.get("tv_bloqueados") as? Map<*, *> ?: return emptyMap()
        return v.entries.associate { (k, l) ->
            k.toString() to ((l as? List<*>)?.map { it.toString() } ?: emptyList())
        }
    }

    fun canalesBloqueados(): List<String> = bloqueos()["canales"] ?: emptyList()
    fun gruposBloqueados(): List<String> = bloqueos()["grupos"] ?: emptyList()
    private fun vistas(l: List<String>) = Juntar.INSTANCE.claves(l) { canonica(it) }
    private fun ponerBloqueos(canales: List<String>, grupos: List<String>) {
        Ajustes.poner(
            "tv_bloqueados",
            if (canales.isEmpty() && grupos.isEmpty()) null
            else mapOf("canales" to canales, "grupos" to grupos),
        )
    }

    fun bloqueado(c: FilaCanal): Boolean =
        vistas(canalesBloqueados()).contains(claveDe(c)) ||
            gruposBloqueados().let { bloqueados ->
                gruposDe(c).any { g -> "${c.fuente}|$g" in bloqueados }
            }

    fun bloquearCanal(c: FilaCanal, si: Boolean) {
        val k = claveDe(c)
        ponerBloqueos(
            canalesBloqueados().filter { canonica(it) != k } + if (si) listOf(k) else listOf(),
            gruposBloqueados(),
        )
    }

    fun bloquearGrupo(fuente: String, titulo: String, si: Boolean) {
        val k = "$fuente|$titulo"
        // Group locks are compared exactly, without canonica, unlike channel locks.
        val nueva = gruposBloqueados().filterNot { it == k } + if (si) listOf(k) else listOf()
        ponerBloqueos(canalesBloqueados(), nueva)
    }
    fun grupoBloqueado(fuente: String, titulo: String) =
        gruposBloqueados().contains("$fuente|$titulo")

    fun desbloquearTodo() = ponerBloqueos(emptyList(), emptyList())

    fun juntar(): Boolean = Ajustes.si("tv_juntar", true)

    // Cuántas claves de la lista son de las fuentes vistas
    fun cuantosVistos(l: List<String>): Int {
        val alcance = fuentesVistas().toSet()
        return vistas(l).count { it.substringBefore('|') in alcance }
    }

    // Los grupos del canal, según OrdenTv
    fun gruposDe(c: FilaCanal): List<String> = OrdenTv.grupos(c.grupo)

    // El plan que hace falta para abrir la vista, o null si está abierta
    fun cerrado(vista: String): Planes.Que? =
        when {
            vista == FAVORITOS && !Planes.favoritosTv() -> Planes.Que.FAVORITOS
            vista.startsWith("l:") && !Planes.tvExtras() -> Planes.Que.MIS_LISTAS
            vista.startsWith(DEPORTES) && !Planes.tvExtras() -> Planes.Que.DEPORTES
            else -> null
        }

    // En 'Mis Listas' cuenta la posición en la lista; fuera, el número del canal.
    fun numeroEn(vista: String, posicion: Int, c: FilaCanal): Int =
        if (vista.startsWith("l:")) posicion + 1 else numero(c)

    // Los números de una vista, leyendo los canales en bloques de 2000 ids
    fun conNumero(orden: LongArray, vista: String, posicion: Int): List<Int?> {
        val porId = HashMap<Long, FilaCanal>(orden.size)
        // Blocks of 2000. Negative ids such as ID_ENVIADO are left out. A block that fails has no
        // rows, so its ids get null.
        for (t in orden.indices step 2000)
            porId += try {
                Tv.base.canales(
                    orden.slice(t until minOf(t + 2000, orden.size)).filter { it >= 0 }.toLongArray(),
                )
            } catch (e: Exception) {
                emptyMap()
            }
        val enLista = vista.startsWith("l:")
        // In lists the number is a placeholder, because numeroEn uses the position there.
        val sitios = orden.map { id -> porId[id]?.let { if (enLista) 0 else numero(it) } }
        return OrdenTv.sitiosConNumero(sitios, posicion, enLista)
    }

    fun programasDe(
        c: FilaCanal,
        desde: Long,
        hasta: Long,
    ): List<ProgramaGuia> {
        val g = c.guia ?: return emptyList()
        val idGuia = c.guiaCanal ?: return emptyList()
        return try {
            Tv.base.programasEntre(g, idGuia, desde, hasta)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Programa actual y siguiente; se cachean hasta que acaba el actual (una hora como mucho).
    fun ahoraYDespues(c: FilaCanal): List<ProgramaGuia> {
        val g = c.guia ?: return emptyList()
        val idGuia = c.guiaCanal ?: return emptyList()
        // Seconds, the same unit as the cache deadlines and ProgramaGuia.fin.
        val now = System.currentTimeMillis() / 1000
        guias[c.id]?.let { (hasta, p) -> if (now < hasta) return p }
        val next: List<ProgramaGuia> =
            try { Tv.base.programas(g, idGuia, now, 2) } catch (e: Exception) { emptyList() }
        // The entry lasts until the current programme ends, or 600 s if there is none, but never
        // more than an hour. With now=1000 and fin=5000 it lasts until min(5000, 4600) = 4600.
        val finCache = next.firstOrNull()?.fin ?: (now + 600)
        guias[c.id] = min(finCache, now + 3600) to next
        return next
    }

    // null = todavía no está en caché; se pide y precargarGuias avisa con guiasPuestas++.
    // Sin guía o sin canal de guía: [].
    fun ahoraYDespuesSiHay(c: FilaCanal): List<ProgramaGuia>? {
        // Returns empty rather than null, so the caller does not wait for a guide that will never
        // arrive.
        if (c.guia == null || c.guiaCanal == null) return emptyList()
        val now = System.currentTimeMillis() / 1000
        guias[c.id]?.let { (hasta, p) -> if (now < hasta) return p }
        precargarGuias(longArrayOf(c.id), 0, 1)
        return null
    }

    fun precargarGuias(orden: LongArray, desde: Int, hasta: Int) {
        val now = System.currentTimeMillis() / 1000
        // Clamps the range to the array. If desde ≥ hasta the batch is empty.
        val lote = orden.slice(max(desde, 0) until minOf(hasta, orden.size))
        val faltan = lote.filter { id ->
            if (id < 0) return@filter false
            val cached = guias[id]
            if (cached != null && now < cached.first) return@filter false
            // add() returns false if another batch already claimed the id, so only new, uncached
            // ids are fetched and no id is requested twice at once.
            pidiendo.add(id)
        }
        if (faltan.isEmpty()) return
        porDetras.launch {
            try {
                val canales: Map<Long, FilaCanal> = try {
                    // Only asks the base for rows missing from filas. The others come from
                    // fila(id) below. Rows loaded here are not put into filas.
                    Tv.base.canales(faltan.filter { filas[it] == null }.toLongArray())
                } catch (e: Exception) {
                    emptyMap()
                }
                for (id in faltan) {
                    val c = canales[id] ?: fila(id)
                    if (c == null || c.guia == null || c.guiaCanal == null) {
                        // Channels with no guide are cached until Long.MAX_VALUE so they are never
                        // fetched again until olvidar() clears the cache.
                        guias[id] = Long.MAX_VALUE to emptyList()
                        continue
                    }
                    ahoraYDespues(c)
                }
            } finally {
                pidiendo -= faltan.toSet()
                // Incremented once per batch on the main thread, not once per channel. Being in
                // finally, it still fires when loading fails, so waiting callers are told to read
                // the cache again.
                withContext(Dispatchers.Main) { guiasPuestas++ } // una pasada, no por canal
            }
        }
    }

    fun fila(id: Long): FilaCanal? {
        // The sent channel is not in the base; it only exists in 'enviado'.
        if (id == ID_ENVIADO) return enviado?.fila
        filas[id]?.let { return it }
        return try {
            // Only rows that are found are cached, so a missing id is asked for again each time.
            Tv.base.canales(longArrayOf(id))[id]?.also { filas.put(id, it) }
        } catch (e: Exception) {
            null
        }
    }

    // Carga en caché los canales del tramo [desde, hasta) que falten
    fun precargar(orden: LongArray, desde: Int, hasta: Int) {
        val lote = orden.slice(max(desde, 0) until min(hasta, orden.size))
            .filter { filas[it] == null }
        if (lote.isEmpty()) return
        try {
            // On error nothing is cached, and those rows are loaded later one by one.
            Tv.base.canales(lote.toLongArray()).forEach { (id, c) -> filas.put(id, c) }
        } catch (e: Exception) {
        }
    }

    // Un canal que no está en la base: se muestra con el id fijo ID_ENVIADO
    fun ponerEnviado(url: String, el: String, status: Map<String, String>): LongArray {
        // Only one sent channel exists: each call replaces the previous one.
        enviado = Enviado(
            FilaCanal(
                ID_ENVIADO, "_enviado", "_enviado", 0,
                el, "", "", null,
                "", "", null, null, false, false,
            ),
            AbrirCanal(url, status),
        )
        return longArrayOf(ID_ENVIADO)
    }
}
