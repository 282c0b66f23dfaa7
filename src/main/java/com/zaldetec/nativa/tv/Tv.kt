package com.zaldetec.nativa.tv

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import java.io.File
import java.io.FileInputStream
import java.io.Reader
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * La tele en directo: las fuentes del perfil y de los addons, su lectura a la [BaseTv], el cruce
 * con las guías y la versión que hace releer las pantallas.
 */
object Tv {
    internal lateinit var base: BaseTv
        private set
    private var carpeta: File? = null

    /** Sube cada vez que cambian los canales: las pantallas vuelven a leer. */
    var version by mutableIntStateOf(0)
    var iniciada by mutableStateOf(false)
        private set
    /** Si se está viendo un canal en directo. */
    @Volatile var viendo = false

    /** El resultado de la última lectura de cada fuente. */
    internal val estados = mutableStateMapOf<String, EstadoFuente>()
    /** Las fuentes que se están leyendo ahora, con lo que se enseña de cada una. */
    val leyendo = mutableStateMapOf<String, String>()
    /** Guías cortas (xtream y stalker) por canal: cuándo se pidieron y qué trajeron. */
    internal val cortas = ConcurrentHashMap<Long, Pair<Long, List<ProgramaGuia>>>()
    /** El turno para escribir en la base y cruzar. */
    val turno = Mutex()
    private val alcance = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Las fuentes de los addons, que no se guardan con el perfil.
    private var deAddons by mutableStateOf<List<FuenteTv>>(emptyList())
    private var leidas: Pair<Any?, List<FuenteTv>> = null to emptyList()

    /** Todas las fuentes: las del perfil y las de los addons. */
    val lista: List<FuenteTv>
        get() {
            val crudas = Ajustes.get("tv_fuentes")
            if (leidas.first !== crudas) leidas = crudas to (crudas as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.let(FuenteTv::de) }
            return leidas.second + deAddons
        }

    fun de(id: String): FuenteTv? = lista.firstOrNull { it.id == id }

    /** Las fuentes de canales, en su orden y sin las apagadas. */
    fun fuentesDeCanales(): List<String> =
        OrdenTv.encendidas(lista.filterNot { it.esGuia }.map { it.id }, Ajustes.lista("tv_orden", emptyList()), Ajustes.lista("tv_apagadas", emptyList()).toSet())

    fun hayCanales(): Boolean = fuentesDeCanales().any { (estados[it]?.canales ?: 0) > 0 }

    fun iniciar(ctx: Context) {
        if (iniciada) return
        base = BaseTv(ctx.applicationContext)
        carpeta = File(ctx.filesDir, "tv").apply { mkdirs() }
        val j = Datos.leer("tv_estados")
        for (k in j.keys()) j.optJSONObject(k)?.let { estados[k] = EstadoFuente.de(it) }
        iniciada = true
    }

    private fun guardarEstados() {
        val copia = estados.toMap()
        Datos.guardar("tv_estados") { JSONObject().also { j -> copia.forEach { (k, v) -> j.put(k, v.json()) } } }
    }

    fun tocar() = incrementarVersion()

    /** Cada media hora: los addons al día y, después, las fuentes que llevan más de un día sin leerse. */
    suspend fun vuelta(): Boolean {
        vueltaAddons()
        val ahora = System.currentTimeMillis()
        for (f in lista) if (ahora - (estados[f.id]?.mirado ?: 0L) > 24 * 3600_000L) actualizarFuenteSilencioso(f)
        return true
    }

    /** Lee ya la fuente, la cruza con las guías y sube la versión. */
    suspend fun actualizarYa(id: String) = withContext(Dispatchers.IO) {
        val f = de(id) ?: throw FalloTv("Esa fuente ya no está.")
        leyendo[id] = "Leyendo ${f.nombre}…"
        try {
            val nuevo = try {
                leer(f)
            } catch (e: Exception) {
                Log.w("PlayerStream", "TV ${f.nombre}: ${e.message}")
                estados[id] = (estados[id] ?: EstadoFuente()).con(mirado = System.currentTimeMillis(), error = e.message ?: "No se ha podido leer.")
                guardarEstados()
                throw e
            }
            estados[id] = nuevo
            turno.withLock { cruzarYa() }
            Canales.olvidar()
            guardarEstados()
        } finally {
            leyendo.remove(id)
        }
        withContext(Dispatchers.Main) { version++ }
    }

    /** Lo que se le dice al usuario de la última lectura de la fuente: el texto y si es un fallo. */
    fun dicho(id: String): Pair<String, Boolean> {
        val e = estados[id] ?: return "Aún no se ha leído." to false
        e.error?.let { return it to true }
        return if (de(id)?.esGuia == true) "${miles(e.programas)} programas." to false
        else "${miles(e.visibles())} canales, ${miles(e.conGuia)} con guía." to false
    }

    private fun lector(f: FuenteTv): Reader =
        if (f.fichero) Bajar.lector(FileInputStream(File(carpeta, f.id))) else Bajar.lector(Bajar.abrir(f.url))

    private fun progreso(f: FuenteTv, n: Int) {
        if (n % 500 == 0) leyendo[f.id] = "${f.nombre}: ${miles(n)} canales…"
    }

    /** Lee una fuente entera a la base y da su estado. */
    private fun leer(f: FuenteTv): EstadoFuente {
        val ahora = System.currentTimeMillis()
        if (f.esGuia) {
            val n = lector(f).use { leerGuia(f.id, it) }
            if (n == 0) throw FalloTv("La guía no trae ningún programa de los próximos días.")
            return EstadoFuente(programas = n, mirado = ahora)
        }
        var guias = emptyList<String>()
        var noAdmitidos = 0
        var cuenta: CuentaXtream? = null
        val n = when (f.tipo) {
            FuenteTv.TIPO_M3U -> lector(f).use { r ->
                base.reponerCanales(f.id) { esc ->
                    noAdmitidos = LeerListas.leer(r, f.url.takeIf { !f.fichero }, { Bajar.lector(Bajar.abrir(it)) }, { guias = it.guias }) { c ->
                        val archivo = if (c.catchup.isEmpty() && c.catchupDias == null) null else JSONObject()
                            .put("tipo", c.catchup).put("dias", c.catchupDias ?: JSONObject.NULL).put("fuente", c.catchupFuente)
                        esc.poner("m:" + c.tvgId.ifEmpty { c.nombre }, c.nombre, c.grupo, c.logo, c.numero, c.tvgId, c.tvgNombre,
                            c.url, c.cabeceras, archivo, c.proteccion)
                        progreso(f, esc.n)
                    }.noAdmitidos
                }
            }
            FuenteTv.TIPO_XTREAM -> {
                cuenta = Bajar.lector(Bajar.abrir(Xtream.api(f.servidor, f.usuario, f.clave))).use { Xtream.leerCuenta(it) }
                if (!cuenta.valida) throw FalloTv(cuenta.mensaje.ifEmpty { "La cuenta no está activa (${cuenta.estado})." })
                val categorias = Bajar.lector(Bajar.abrir(Xtream.api(f.servidor, f.usuario, f.clave, "get_live_categories"))).use { Xtream.leerCategorias(it) }
                guias = listOf(Xtream.guia(f.servidor, f.usuario, f.clave))
                Bajar.lector(Bajar.abrir(Xtream.api(f.servidor, f.usuario, f.clave, "get_live_streams"))).use { r ->
                    base.reponerCanales(f.id) { esc ->
                        Xtream.leerCanales(r, categorias) { c ->
                            val archivo = if (!c.archivo) null else JSONObject().put("tipo", "xc").put("dias", c.diasArchivo ?: JSONObject.NULL)
                            esc.poner("x${c.id}", c.nombre, c.categoria, c.logo, c.numero, c.epg, "", "xtream:${c.id}", emptyMap(), archivo, emptyMap())
                            progreso(f, esc.n)
                        }
                    }
                }
            }
            FuenteTv.TIPO_STALKER -> {
                val s = Stalker.entrar(f.servidor, f.usuario)
                val generos = s.pedir("type=itv&action=get_genres") { Stalker.leerGeneros(it) }
                s.pedir("type=itv&action=get_all_channels") { r ->
                    base.reponerCanales(f.id) { esc ->
                        Stalker.leerCanales(r, generos) { c ->
                            esc.poner("s${c.id}", c.nombre, c.genero, c.logo, c.numero, c.epg, "",
                                "stalker:" + URLEncoder.encode(c.cmd, "UTF-8"), emptyMap(), null, emptyMap())
                            progreso(f, esc.n)
                        }
                    }
                }
            }
            else -> AddonsTv.leer(f, base) { progreso(f, it) }.let { (n, epg) -> guias = listOfNotNull(epg); n ?: 0 }
        }
        if (n == 0) throw FalloTv("La lista no trae ningún canal.")
        // Las guías que trae la fuente se guardan como "<fuente>#<n>"; una que falla no tumba la lectura.
        var programas = 0
        guias.forEachIndexed { i, url ->
            programas += try {
                Bajar.lector(Bajar.abrir(url)).use { leerGuia("${f.id}#$i", it) }
            } catch (e: Exception) {
                Log.w("PlayerStream", "TV guía de ${Bajar.sitio(url)}: ${e.message}"); 0
            }
        }
        val (canales, repetidos) = base.cuenta(f.id)
        return EstadoFuente(
            canales, programas, ahora, null, guias, 0, noAdmitidos, 0,
            cuenta?.caduca, cuenta?.zona.orEmpty(), repetidos,
        )
    }

    /** Lee una guía XMLTV a la base, sin los programas que ya acabaron o quedan lejos. */
    private fun leerGuia(guia: String, r: Reader): Int {
        val ahora = System.currentTimeMillis() / 1000
        return base.reponerGuia(guia) { esc ->
            LeerXmltv.leer(r, { esc.canalGuia(it) }, { if (Guia.INSTANCE.vale(it.inicio, it.fin, ahora)) esc.programa(it) })
        }
    }

    /** Las guías con las que se cruza una fuente: la elegida para ella o, si no, las suyas y las XMLTV. */
    private fun guiasPara(fuente: String): List<String> {
        val xmltv = lista.filter { it.esGuia }.map { it.id }
        val elegida = (Ajustes.get("tv_guia_de") as? Map<*, *>)?.get(fuente)?.toString()
        OrdenTv.elegida(elegida, xmltv)?.let { return listOf(it) }
        return base.guiasDe("$fuente#") + xmltv
    }

    /**
     * Cruza cada fuente de canales con sus guías. Devuelve las guías XMLTV que han dado canales
     * y aún no se han leído nunca.
     */
    fun cruzarYa(): Set<String> {
        val porLeer = HashSet<String>()
        for (f in fuentesDeCanales()) {
            val guias = guiasPara(f)
            val con = base.cruzar(f, guias)
            estados[f]?.let { estados[f] = it.con(conGuia = con) }
            if (con > 0) porLeer += guias.filter { g -> de(g)?.esGuia == true && estados[g] == null }
        }
        return porLeer
    }

    /** Vuelve a leer, por detrás, las fuentes dadas. */
    fun releer(fuentes: Set<String>) {
        for (f in fuentes) alcance.launch { releerFuente(f) }
    }

    fun recruzar() {
        alcance.launch { recruzarCanales() }
    }

    /** Recuenta los canales y los repetidos de cada fuente. */
    fun contarDeCadaFuente() {
        for (f in fuentesDeCanales()) {
            val (canales, repetidos) = base.cuenta(f)
            estados[f]?.let { estados[f] = EstadoFuente(canales, it.programas, it.mirado, it.error, it.guias, it.conGuia, it.noAdmitidos, it.protegidos, it.caduca, it.zona, repetidos) }
        }
        guardarEstados()
    }

    /** Al cambiar "juntar": recuento por detrás. */
    fun alJuntar() {
        alcance.launch { com.zaldetec.nativa.tv.alJuntar() }
    }

    /** La cuenta ha traído los ajustes: se borran las fuentes que ya no son de nadie y se leen las nuevas. */
    fun alDiaConLaCuenta() {
        if (!iniciada) return
        alcance.launch {
            val mias = (Ajustes.get("tv_fuentes") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            val fuera = try { TvDePerfil.sinDueno(base.fuentesGuardadas(), mias) } catch (_: Exception) { emptySet() }
            if (fuera.isNotEmpty()) borrarSinDueno(fuera)
            for (f in lista) if (!f.id.startsWith("addon_") && estados[f.id] == null) actualizarFuenteSilencioso(f)
        }
    }

    /** Pone las fuentes de los addons; devuelve las que se van y las que hay que leer. */
    fun ponerDeAddons(elegidos: List<FuenteTv>): Pair<List<String>, List<FuenteTv>> {
        val antes = deAddons
        val quitar = antes.map { it.id }.filter { id -> elegidos.none { it.id == id } }
        val poner = elegidos.filter { it !in antes || estados[it.id] == null }
        deAddons = elegidos
        return quitar to poner
    }

    /** Borra por detrás las fuentes de addons que sobran y lee las nuevas. */
    fun alDiaDeAddons(quitar: List<String>, poner: List<FuenteTv>, avisar: Set<String>?) {
        alcance.launch {
            sincronizarAddons(quitar, avisar)
            for (f in poner) actualizarFuenteAddon(f)
        }
    }

    /** Qué abrir para ver el canal: el enviado, o su dirección resuelta (en directo o de archivo). */
    internal suspend fun abrir(c: FilaCanal, desde: Long? = null, hasta: Long? = null): AbrirCanal? =
        if (c.id == Canales.ID_ENVIADO) Canales.enviado?.abrir
        else withContext(Dispatchers.IO) { resolverAbrirCanal(c, desde, hasta) }

    /** Copia el fichero elegido como lista de la fuente [id]. */
    suspend fun copiarFichero(ctx: Activity, fichero: Uri, id: String) = withContext(Dispatchers.IO) {
        val entrada = ctx.contentResolver.openInputStream(fichero) ?: throw FalloTv("No se ha podido abrir el fichero.")
        entrada.use { e -> File(carpeta, id).outputStream().use { e.copyTo(it) } }
    }

    suspend fun borrarFichero(ctx: Activity, id: String) = withContext(Dispatchers.IO) {
        File(File(ctx.filesDir, "tv"), id).delete()
    }

    /** Un número con los miles separados por puntos: 12.345. */
    fun miles(n: Int): String = String.format(Locale.GERMANY, "%,d", n)
}
