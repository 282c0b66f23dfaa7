package com.zaldetec.nativa.tv

import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.datos.Log
import java.io.BufferedReader
import java.io.Closeable
import java.io.Reader
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.TreeMap

/**
 * Lee listas de TV en varios formatos (`.m3u`, `.w3u`/JSON, PLS, XSPF, Enigma2,
 * OpenWebIF) y las entrega como canales.
 *
 * A todas les aplico las mismas reglas que a los `.m3u`: cabeceras de la entrada
 * (user-agent, referer, origin…) y la partición URL|cabeceras al estilo Kodi.
 *
 * Sin red: el que llama da el contenido. Para seguir enlaces a otras listas recibo
 * también «cómo abrir otra dirección».
 */
object LeerListas {

    /** Qué formato creo que trae la lista. */
    enum class Formato { M3U, W3U, PLS, XSPF, ENIGMA2, OPENWEBIF }

    // Clave con la que reconozco una lista ya vista.
    private fun clave(s: String) = s.trim().trimEnd('/').lowercase()

    private fun conPadre(c: CanalM3u, padre: String): CanalM3u =
        if (padre.isEmpty()) c else c.copy(grupo = unir(padre, c.grupo))

    // Tope de caracteres que leo de una lista de texto (24 MiB).
    private const val TOPE_TEXTO = 25_165_824

    // Frenos al seguir enlaces a otras listas: hondura máxima, total de listas
    // abiertas y memoria de las vistas (dos listas que se apuntan no giran para siempre).
    const val PROFUNDIDAD = 3
    const val TOPE_LISTAS = 40
    // Tope de valores que acepta el lector JSON.
    private const val TOPE_VALORES = 2_000_000L

    /** Estado de una lectura, compartido con las listas enlazadas. */
    class Contexto(
        val abrirOtra: ((String) -> Closeable)?,
        val alCabecera: (CabeceraM3u) -> Unit,
        val alCanal: (CanalM3u) -> Unit,
    ) {
        var listas = 0
        val cuenta = CuentaM3u()
        val vistas = HashSet<String>()
        fun canal(c: CanalM3u) {
            // Tope de canales por lectura.
            if (cuenta.canales >= 300_000) return
            cuenta.canales++
            alCanal(c)
        }
    }

    /**
     * Lee lo que me dé la lista. `abrirOtra` me abre un enlace a otra lista (el
     * bloque se cierra solo terminada la lectura); sin él, los enlaces no se siguen.
     */
    fun leer(
        reader: Reader,
        origenUrl: String? = null,
        abrirOtra: ((String) -> Closeable)? = null,
        alCabecera: (CabeceraM3u) -> Unit = {},
        alCanal: (CanalM3u) -> Unit,
    ): CuentaM3u {
        val st = Contexto(abrirOtra, alCabecera, alCanal)
        origenUrl?.let { st.vistas += clave(it) }
        leerEn(reader, st, 0, "", origenUrl)
        return st.cuenta
    }

    private fun leerEn(
        reader: Reader,
        st: Contexto,
        profundidad: Int,
        padre: String,
        baseUrl: String?,
    ) {
        // Leo el primer bloque sin mover el cursor.
        val muestra = reader as? BufferedReader ?: BufferedReader(reader, 1024 shl 6)
        val cabeza = CharArray(1024 shl 6) // 64 KiB de muestra para reconocer el formato
        // The mark limit must exceed the 64 KiB that can be read below, or reset() fails. The
        // sniffed text is rewound so every parser still starts at the first character.
        muestra.mark(cabeza.size + 16)
        var leidos = 0
        while (leidos < cabeza.size) {
            val n = muestra.read(cabeza, leidos, cabeza.size - leidos)
            if (n < 0) break
            leidos += n
        }
        muestra.reset()
        val formato = formato(String(cabeza, 0, leidos))
        when (formato) {
            // `.m3u`: el recorrido de siempre. Una `.m3u` citada por otra lista entra
            // con el padre de carpeta y sin pasar su cabecera.
            Formato.M3U -> {
                // Only the top-level list reports its header, so a linked .m3u cannot replace it.
                val cabecera = if (profundidad == 0) st.alCabecera else ({ _: CabeceraM3u -> })
                val parcial = LeerM3u.leer(muestra, cabecera) { c ->
                    st.canal(conPadre(c, padre))
                }
                st.cuenta.noAdmitidos += parcial.noAdmitidos
                st.cuenta.lineas += parcial.lineas
            }
            Formato.W3U -> leerW3u(LectorJson(muestra, TOPE_TEXTO.toLong(), TOPE_VALORES).valor(), st, profundidad, padre, baseUrl)
            Formato.PLS -> leerPls(texto(muestra), st, padre)
            Formato.XSPF -> leerXspf(texto(muestra), st, padre)
            Formato.ENIGMA2 -> leerEnigma2(texto(muestra), st, profundidad, padre, baseUrl)
            Formato.OPENWEBIF -> leerOpenWebIf(texto(muestra), st, profundidad, padre, baseUrl)
        }
    }

    /** Adivina el formato desde el principio de la lista. */
    fun formato(inicio: String): Formato {
        // The BOM and leading whitespace are removed before sniffing, and only the first 8000
        // characters are lowercased.
        val quitado = inicio.removePrefix("\uFEFF").trimStart()
        val trozo = quitado.take(8000).lowercase()
        return when {
            trozo.startsWith("[playlist]") -> Formato.PLS
            // "[playlist]" must be tested before this line, because a PLS file also starts with
            // '[' and would otherwise be read as JSON.
            quitado.startsWith("{") || quitado.startsWith("[") -> Formato.W3U
            trozo.contains("<e2servicelist") -> Formato.OPENWEBIF
            trozo.contains("<playlist") && (trozo.contains("xspf") || trozo.contains("<tracklist")) -> Formato.XSPF
            trozo.startsWith("#extm3u") -> Formato.M3U
            // Reached only when the text does not start with #EXTM3U. A #SERVICE line anywhere in
            // the sample then selects Enigma2.
            Regex("(?m)^#service\\s").containsMatchIn(trozo) -> Formato.ENIGMA2
            else -> Formato.M3U
        }
    }

    /** Dejo pasar los esquemas que este reproductor sabe abrir. */
    fun admitido(url: String): Boolean {
        // Text without "://" gets an empty scheme, so only AceStream.es can admit it.
        val esquema = url.substringBefore("://", "").lowercase()
        return esquema == "http" || esquema == "https" || AceStream.es(url)
    }

    /** Dirección de la lista de servicios OpenWebIF de un receptor dado solo por su host. */
    fun deReceptor(url: String): String? {
        val base = url.substringBefore('?').substringBefore('#')
        if (base.substringAfter("://", "").substringAfter('/', "").isEmpty() && url.startsWith("http", true)) {
            return base.trimEnd('/') + "/web/getservices"
        }
        return null
    }

    // Opciones VLC de un XSPF que son cabeceras (user-agent, referrer/referer), con o
    // sin el prefijo http-.
    private val OPCION_VLC = Regex("^\\s*(?:http-)?(user-agent|referrer|referer)\\s*=\\s*(.*?)\\s*$", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    // Tipos de servicio Enigma2 que llevan la URL dentro de la referencia.
    private val IPTV = setOf("4097", "5001", "5002", "5003", "8193", "8739")
    private val LINEA_PLS = Regex("^(file|title)(\\d+)\\s*=\\s*(.*)$", RegexOption.IGNORE_CASE)

    // -------- W3U (JSON: grupos y estaciones) --------

    private fun leerW3u(raiz: Any?, st: Contexto, profundidad: Int, padre: String, baseUrl: String?) {
        when (raiz) {
            is Map<*, *> -> grupoW3u(raiz as Map<String, Any?>, st, profundidad, padre, baseUrl)
            is List<*> -> raiz.forEach { (it as? Map<String, Any?>)?.let { g -> grupoW3u(g, st, profundidad, padre, baseUrl) } }
        }
    }

    private fun grupoW3u(g: Map<String, Any?>, st: Contexto, profundidad: Int, padre: String, baseUrl: String?) {
        (g["stations"] as? List<*>)?.forEach { (it as? Map<String, Any?>)?.let { e -> emisora(e, st, padre) } }
        (g["groups"] as? List<*>)?.forEach { sub ->
            val grupo = sub as? Map<String, Any?> ?: return@forEach
            val ruta = unir(padre, txt(grupo, "name", "title"))
            val enlace = txt(grupo, "url")
            // Un grupo con `url` y sin estaciones ni subgrupos es un enlace a otra lista.
            if (enlace.isNotEmpty() && grupo["stations"] == null && grupo["groups"] == null) {
                otraLista(enlace, st, profundidad, ruta, baseUrl)
            } else {
                grupoW3u(grupo, st, profundidad, ruta, baseUrl)
            }
        }
    }

    private fun emisora(e: Map<String, Any?>, st: Contexto, padre: String) {
        val enlace = txt(e, "url", "link")
        if (enlace.isEmpty()) return
        // Las entradas marcadas como `isHost` o `embed` no se admiten.
        if (e["isHost"] == true || e["embed"] == true || e["isHost"]?.toString() == "true" || e["embed"]?.toString() == "true") {
            st.cuenta.noAdmitidos++; return
        }
        val (url, opciones) = LeerM3u.partirKodi(enlace)
        if (!admitido(url)) { st.cuenta.noAdmitidos++; return }
        // Los ajustes de la emisora (referer, user-agent…) llegan como claves aparte;
        // se añaden a los que traiga el enlace.
        val cabeceras = LinkedHashMap(opciones)
        txt(e, "referer", "referrer").takeIf { it.isNotEmpty() }?.let { cabeceras["Referer"] = it }
        txt(e, "userAgent", "user-agent", "useragent", "user_agent").takeIf { it.isNotEmpty() }?.let { cabeceras["User-Agent"] = it }
        txt(e, "origin").takeIf { it.isNotEmpty() }?.let { cabeceras["Origin"] = it }
        (e["headers"] as? Map<*, *>)?.forEach { (k, v) -> if (k != null && v != null) cabeceras[LeerM3u.nombreCabecera(k.toString())] = v.toString() }
        val nombre = txt(e, "name", "title").ifEmpty { LeerM3u.nombreDeDireccion(url) }.take(200)
        st.canal(CanalM3u(
            nombre = nombre,
            grupo = padre.take(200),
            logo = txt(e, "image", "icon", "logo").take(1000),
            tvgId = txt(e, "epgId", "tvg-id", "tvgId").take(200),
            url = url.take(4000),
            cabeceras = cabeceras,
        ))
    }

    private fun otraLista(enlace: String, st: Contexto, profundidad: Int, padre: String, baseUrl: String?) {
        val destino = enlace.trim().let { resolver(it, baseUrl) }
        // Without abrirOtra, links are dropped here. They are not counted in listas or marked as
        // seen.
        val abrir = st.abrirOtra ?: return
        // Links are followed down to depth 3, and at most 40 linked lists are opened per reading,
        // counted across all branches.
        if (profundidad + 1 > PROFUNDIDAD || st.listas >= TOPE_LISTAS) return
        // The starting list is put in vistas by leer, so a list that links to itself, or two lists
        // that link to each other, stop here. Keys ignore case and a trailing slash.
        if (!st.vistas.add(clave(destino))) return // ya la vi: en corro sin fin
        st.listas++
        try {
            // The Closeable from abrirOtra is cast to a Reader. A cast error or any read error is
            // caught below and only logged, so the rest of the parent list still loads.
            abrir(destino).use { leerEn(it as Reader, st, profundidad + 1, padre, destino) }
        } catch (e: Exception) {
            Log.w("PlayerStream", "TV lista enlazada de ${Bajar.sitio(destino)}: ${e.message}")
        }
    }

    private fun resolver(url: String, baseUrl: String?): String = try {
        // Spaces become %20 because java.net.URI rejects them. If resolving fails, the link is
        // used unresolved.
        if (baseUrl != null && !url.contains("://")) URI(baseUrl).resolve(url.replace(" ", "%20")).toString() else url
    } catch (_: Exception) { url }

    // -------- PLS (file1/title1) --------

    private fun leerPls(texto: String, st: Contexto, padre: String) {
        // TreeMap emits entries in numeric order, so file2 comes before file10. A repeated number
        // keeps its last value, and a title with no file is never used.
        val direcciones = TreeMap<Int, String>()
        val nombres = HashMap<Int, String>()
        for (linea in texto.lineSequence()) {
            val l = linea.trim()
            val m = LINEA_PLS.find(l) ?: continue
            val numero = m.groupValues[2].toIntOrNull() ?: continue
            if (m.groupValues[1].equals("file", ignoreCase = true)) direcciones[numero] = m.groupValues[3].trim()
            else nombres[numero] = m.groupValues[3].trim()
        }
        direcciones.forEach { (numero, enlace) ->
            val (url, opciones) = LeerM3u.partirKodi(enlace)
            if (!admitido(url)) { st.cuenta.noAdmitidos++; return@forEach }
            val nombre = nombres[numero].orEmpty().ifEmpty { LeerM3u.nombreDeDireccion(url) }.take(200)
            st.canal(CanalM3u(nombre = nombre, grupo = padre.take(200),
                url = url.take(4000), cabeceras = opciones))
        }
    }

    // -------- XSPF (XML de playlist) --------

    private fun leerXspf(cuerpo: String, st: Contexto, padre: String) {
        // Los `track`, uno a uno: el nombre es el propio del tema y la carpeta se
        // forma con el padre y el album.
        for (bloque in bloques(cuerpo, "track")) {
            val enlace = etiqueta(bloque, "location")
            if (enlace.isEmpty()) continue
            val (url, opciones) = LeerM3u.partirKodi(enlace)
            if (!admitido(url)) { st.cuenta.noAdmitidos++; continue }
            // Las opciones `vlc:option` del tema (user-agent, referrer…) se usan como cabeceras.
            val cabeceras = LinkedHashMap(opciones)
            for (o in bloques(bloque, "vlc:option")) {
                OPCION_VLC.find(o)?.let { cabeceras[LeerM3u.nombreCabecera(it.groupValues[1])] = xml(it.groupValues[2]) }
            }
            val nombre = etiqueta(bloque, "title").ifEmpty { LeerM3u.nombreDeDireccion(url) }.take(200)
            st.canal(CanalM3u(
                nombre = nombre,
                grupo = unir(padre, etiqueta(bloque, "album")).take(200),
                logo = etiqueta(bloque, "image").take(1000),
                url = url.take(4000),
                cabeceras = cabeceras,
            ))
        }
    }

    // -------- Enigma2 (#SERVICE) --------

    // Líneas `#NAME`, `#SERVICE` y `#DESCRIPTION`; cada servicio se cierra al llegar
    // el siguiente o al terminar.
    private fun leerEnigma2(texto: String, st: Contexto, profundidad: Int, padre: String, baseUrl: String?) {
        val receptor = receptor(baseUrl)
        var nombre = ""       // el «#NAME» del bouquet
        var carpeta = ""      // la última marca de carpeta
        // pend holds (name, URL or null, folder mark). It is only emitted by cerrar(), so a
        // #DESCRIPTION after it can still rename it.
        var pend: Triple<String, String?, Boolean>? = null
        var descr: String? = null

        fun cerrar() {
            val p = pend ?: return
            pend = null
            val titulo = (descr ?: p.first).trim()
            descr = null
            // A folder mark emits nothing. It only sets the group for the services that follow it.
            if (p.third) { carpeta = titulo; return }
            val ref = p.second ?: run { st.cuenta.noAdmitidos++; return }
            val (url, opciones) = LeerM3u.partirKodi(ref)
            if (!admitido(url)) { st.cuenta.noAdmitidos++; return }
            st.canal(CanalM3u(
                nombre = titulo.ifEmpty { LeerM3u.nombreDeDireccion(url) }.take(200),
                grupo = unir(unir(padre, nombre), carpeta).take(200),
                url = url.take(4000),
                cabeceras = opciones,
            ))
        }

        texto.lineSequence().forEach { bruta ->
            val l = bruta.removePrefix("\uFEFF").trim()
            when {
                l.startsWith("#NAME", true) -> nombre = l.substring(5).trim()
                l.startsWith("#SERVICE", true) -> {
                    cerrar()
                    // Skips the 8 characters of "#SERVICE". The 5 in #NAME and the 12 in
                    // #DESCRIPTION work the same way.
                    val resto = l.substring(8).trim()
                    val desdeBouquet = Regex("FROM BOUQUET\\s+\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                        .find(resto)?.groupValues?.get(1)
                    if (desdeBouquet != null) otraLista(desdeBouquet, st, profundidad, padre, baseUrl)
                    else pend = servicio(resto, receptor)
                }
                // A #DESCRIPTION with no pending service is ignored, and an optional ':' after the
                // keyword is dropped.
                l.startsWith("#DESCRIPTION", true) -> if (pend != null) descr = l.substring(12).trim().removePrefix(":").trim()
            }
        }
        // The last pending service has no following #SERVICE, so it is closed here.
        cerrar()
    }

    // -------- OpenWebIF (bouquets del decodificador por HTTP) --------

    // Cada `e2service` trae su referencia y su nombre; las referencias a otros
    // bouquets (FROM BOUQUET) se piden aparte con `sRef`.
    private fun leerOpenWebIf(xml: String, st: Contexto, profundidad: Int, padre: String, baseUrl: String?) {
        val receptor = receptor(baseUrl)
        var carpeta = ""
        for (bloque in bloques(xml, "e2service")) {
            val ref = etiqueta(bloque, "e2servicereference")
            val nombre = etiqueta(bloque, "e2servicename")
            if (ref.isEmpty()) continue
            if (ref.contains("FROM BOUQUET", true)) {
                baseUrl?.let {
                    // A bouquet reference is fetched again from the same address with its query
                    // replaced by sRef.
                    otraLista("${it.substringBefore('?')}?sRef=" + URLEncoder.encode(ref, "UTF-8"),
                        st, profundidad, unir(padre, nombre), baseUrl)
                }
                continue
            }
            val p = servicio(ref, receptor)
            if (p.third) { carpeta = nombre.ifEmpty { p.first }; continue }
            val resolvible = p.second ?: run { st.cuenta.noAdmitidos++; continue }
            val (url, opciones) = LeerM3u.partirKodi(resolvible)
            if (!admitido(url)) { st.cuenta.noAdmitidos++; continue }
            st.canal(CanalM3u(
                nombre = nombre.ifEmpty { p.first }.ifEmpty { LeerM3u.nombreDeDireccion(url) }.take(200),
                grupo = unir(padre, carpeta).take(200),
                url = url.take(4000),
                cabeceras = opciones,
            ))
        }
    }

    // -------- piezas comunes --------

    /** Esquema y host del receptor, sin usuario ni puerto. */
    fun receptor(baseUrl: String?): String? {
        if (baseUrl == null || !baseUrl.startsWith("http", true)) return null
        val esquema = baseUrl.substringBefore("://", baseUrl)
        val auth = baseUrl.substringAfter("://", baseUrl).substringBefore('/')
        var host = auth.substringAfterLast('@', auth)
        host = if (host.startsWith("[")) host.substringBefore("]", host) + "]" else host.substringBefore(':')
        return "$esquema://$host"
    }

    /** Deshace la escapada XML (lo mínimo que llega en estas listas). */
    fun xml(s: String): String {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        var t = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL).replace(s) { it.groupValues[1] }
        t = Regex("&#(x?)([0-9a-fA-F]+);").replace(t) { m ->
            val cp = m.groupValues[2].toIntOrNull(if (m.groupValues[1].isEmpty()) 10 else 16) ?: return@replace m.value
            String(Character.toChars(cp))
        }
        return t.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")
    }

    private fun txt(m: Map<String, Any?>, vararg claves: String): String {
        // A blank value falls through to the next key. If every key is missing or blank, the
        // result is "".
        for (k in claves) m[k]?.toString()?.trim()?.let { if (it.isNotEmpty()) return it }
        return ""
    }

    /**
     * Blank parts and a repeated part are dropped, e.g. ("Cine", "Cine") gives "Cine" and ("Cine",
     * "Acción") gives "Cine · Acción". The result is cut to 200 characters.
     */
    private fun unir(padre: String, otro: String): String =
        listOf(padre.trim(), otro.trim()).filter { it.isNotEmpty() }.distinct().joinToString(" · ").take(200)

    /** El contenido entero; se deja de leer al pasar el tope. */
    private fun texto(reader: Reader): String {
        val sb = StringBuilder()
        val buf = CharArray(1024 shl 6)
        // The limit is checked before each read, so the text can exceed it by up to one 64 KiB
        // buffer.
        while (sb.length < TOPE_TEXTO) {
            val n = reader.read(buf)
            if (n < 0) break
            sb.append(buf, 0, n)
        }
        return sb.toString()
    }

    /** El contenido de cada `<nombre>…</nombre>`, vaya como vaya: cada lista trae sus etiquetas. */
    fun bloques(texto: String, nombre: String): Sequence<String> = sequence {
        val abre = "<$nombre"
        val cierra = "</$nombre>"
        var desde = 0
        while (true) {
            val ini = texto.indexOf(abre, desde, ignoreCase = true)
            if (ini < 0) break
            // `<track` no es `<tracklist`: que la etiqueta acabe donde tiene que acabar.
            if (ini + abre.length < texto.length && (texto[ini + abre.length].isLetterOrDigit() || texto[ini + abre.length] == ':' || texto[ini + abre.length] == '-')) {
                desde = ini + 1
                continue
            }
            val finEtiqueta = texto.indexOf('>', ini + abre.length)
            if (finEtiqueta < 0) break
            val fin = texto.indexOf(cierra, finEtiqueta + 1, ignoreCase = true)
            if (fin < 0) break
            yield(texto.substring(finEtiqueta + 1, fin))
            desde = fin + cierra.length
        }
    }

    /** El contenido de la primera `<nombre>…</nombre>` de un cuerpo. */
    private fun etiqueta(texto: String, nombre: String): String =
        bloques(texto, nombre).firstOrNull()?.let { xml(it).trim() }.orEmpty()

    // -------- descifrar referencias --------

    /**
     * Una referencia Enigma2 convertida en (nombre, URL o null, es marca de carpeta).
     * Las marcas de carpeta (tipos 64 y 320) dan nombre al grupo de los servicios
     * que las siguen.
     */
    fun servicio(resto: String, receptor: String?): Triple<String, String?, Boolean> {
        // service_type:service_id:tsid:onid:namespace:…:…:…:…:URL:nombre
        val c = resto.trim().split(':')
        // A reference with fewer than 10 ':' fields gives neither a URL nor a folder mark, so the
        // caller counts it as not admitted.
        if (c.size < 10) return Triple("", null, false)
        val nombre = c.getOrNull(11)?.let { decodificar(it) }.orEmpty()
        // Only the second field is checked for 64 or 320, in any service type.
        if (c[1] == "64" || c[1] == "320") return Triple(nombre, null, true)
        // Tipos IPTV: la URL viaja en el campo 10.
        if (c[0] in IPTV) {
            val url = c.getOrNull(10)?.let { decodificar(it).trim() }?.takeIf { it.isNotEmpty() }
            return Triple(nombre, url, false)
        }
        // type 1 con receptor conocido: su TS por el puerto 8001.
        if (c[0] == "1" && receptor != null) {
            // The first 10 fields are joined and given a trailing ':', e.g.
            // "1:0:19:2B66:3F3:1:C00000:0:0:0:" becomes
            // "<receptor>:8001/1:0:19:2B66:3F3:1:C00000:0:0:0:".
            val ref = c.take(10).joinToString(":") + ":"
            return Triple(nombre, "$receptor:8001/$ref", false)
        }
        return Triple(nombre, null, false)
    }

    // Deshace el escapado URL conservando los '+' tal cual.
    private fun decodificar(s: String): String = try {
        // A '+' is first turned into %2B so it survives decoding as '+' and not as a space. A
        // malformed escape leaves the text unchanged.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) { s }
}
