package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.pruebasPermitidas
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Las teles DLNA/UPnP de la red: qué son (su descripción), cómo se les habla (SOAP a su
 * AVTransport y su RenderingControl) y cómo se les manda un vídeo.
 */
object EnTeleDlna {
    /** Un renderer: su nombre, la dirección de control de AVTransport y la del volumen si la tiene. */
    class TeleDlna(val nombre: String, val control: String, val volumen: String?, val ip: String, val modelo: String)

    /** Cómo salió un envío. */
    enum class Salida { DIRECTO, RETRANSMITIDO, NO_VA, NO_PIDE, OTRA_COSA }

    /** Por dónde va la tele: posición y duración (ms), y si son las del archivo de verdad. */
    class EstadoDlna(val posMs: Long, val durMs: Long, val deVerdad: Boolean)

    /** Lo que el mando puede pedir a un envío DLNA además de lo de la tele. */
    class Mando(
        val audios: () -> List<PistaTele>,
        val subs: () -> List<PistaTele>,
        val poner: suspend (PistaTele) -> String?,
        val irAntes: (suspend (Long) -> Boolean)?,
        val irContinuo: suspend (Long) -> Unit,
    )

    /** Las esperas con la tele. */
    class Tiempos(var antesDelSalto: Long = 2_000L, var trasParar: Long = 800L)
    val tiempos = Tiempos()

    /** El turno del envío: cada envío nuevo lo sube. */
    @Volatile var vez = 0
    /** En continuo: desde qué ms del archivo empieza lo que se sirve, y cuánto dura el archivo. */
    @Volatile var continuoDesdeMs: Long? = null
    @Volatile var continuoDurMs: Long? = null

    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"

    fun control(t: TeleDlna, m: Mando?): ControlTele = EnTeleDlnaControl(t, m)

    // --- SOAP ---

    private fun pedirSoap(url: String, servicio: String, accion: String, cuerpo: String): String? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 4000; c.readTimeout = 8000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        c.setRequestProperty("SOAPACTION", "\"$servicio#$accion\"")
        val sobre = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$accion xmlns:u=\"$servicio\">$cuerpo</u:$accion></s:Body></s:Envelope>"
        c.outputStream.use { it.write(sobre.toByteArray()) }
        val ok = c.responseCode == 200
        (if (ok) c.inputStream.use { String(it.readBytes()) } else null).also { c.disconnect() }
    } catch (_: Exception) { null }

    /** La respuesta de una acción de AVTransport, o null si falla. */
    fun respuesta(t: TeleDlna, accion: String, cuerpo: String = "<InstanceID>0</InstanceID>"): String? =
        pedirSoap(t.control, AVT, accion, cuerpo)

    /** ¿La tele acepta la acción de AVTransport? */
    fun soap(t: TeleDlna, accion: String, cuerpo: String): Boolean = respuesta(t, accion, cuerpo) != null

    /** Una acción de RenderingControl (el volumen); null si la tele no lo tiene o falla. */
    fun aVolumen(t: TeleDlna, accion: String, cuerpo: String): String? =
        t.volumen?.let { pedirSoap(it, RC, accion, cuerpo) }

    fun cuerpoVolumen(v: Double): String =
        "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>${(v.coerceIn(0.0, 1.0) * 100).roundToInt()}</DesiredVolume>"

    fun volumenDe(s: String?): Double? = etiqueta(s, "CurrentVolume")?.toIntOrNull()?.let { it / 100.0 }

    /** El texto de la primera etiqueta [nombre] (con o sin prefijo). */
    fun etiqueta(s: String?, nombre: String): String? =
        s?.let { Regex("<(?:\\w+:)?$nombre(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?$nombre>").find(it)?.groupValues?.get(1)?.trim() }

    /** "H:MM:SS(.mmm)" en ms; null si no se entiende. */
    fun msDe(hms: String?): Long? {
        val p = hms?.trim()?.split(':') ?: return null
        if (p.size != 3) return null
        val h = p[0].toLongOrNull() ?: return null
        val m = p[1].toLongOrNull() ?: return null
        val s = p[2].toDoubleOrNull() ?: return null
        return (h * 3600 + m * 60) * 1000 + (s * 1000).toLong()
    }

    fun hms(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    /** Los metadatos DIDL-Lite del vídeo, con los subtítulos si los hay. */
    fun didl(url: String, tipo: String, titulo: String, subs: String?, perfil: String): String {
        val sub = subs?.let {
            "<sec:CaptionInfoEx sec:type=\"srt\">${xml(it)}</sec:CaptionInfoEx>" +
                "<res protocolInfo=\"http-get:*:text/srt:*\">${xml(it)}</res>"
        } ?: ""
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"http://www.sec.co.kr/\">" +
            "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>${xml(titulo)}</dc:title>" +
            "<upnp:class>object.item.videoItem.movie</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$tipo:$perfil;${ReglasDlna.MARCAS}\">${xml(url)}</res>$sub</item></DIDL-Lite>"
    }

    /** Lo que dice la tele, pasado a lo del archivo cuando se sirve en continuo desde un punto. */
    fun deVerdad(rel: Long, dur: Long, continuoDesde: Long?, continuoDur: Long?): EstadoDlna =
        if (continuoDesde == null) EstadoDlna(rel, dur, true)
        else EstadoDlna(continuoDesde + rel, continuoDur ?: dur, false)

    // --- Descubrimiento ---

    /** Lee la descripción UPnP en [loc]: si es un renderer con AVTransport, la tele. */
    fun descripcion(loc: String): TeleDlna? = try {
        val c = URL(loc).openConnection() as HttpURLConnection
        c.connectTimeout = 3000; c.readTimeout = 4000
        val x = c.inputStream.use { String(it.readBytes()) }.also { c.disconnect() }
        val base = etiqueta(x, "URLBase")?.takeIf { it.isNotEmpty() } ?: loc
        fun servicio(tipo: String): String? = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(x)
            .map { it.groupValues[1] }.firstOrNull { etiqueta(it, "serviceType")?.contains(tipo) == true }
            ?.let { etiqueta(it, "controlURL") }?.let { URL(URL(base), it).toString() }
        servicio("AVTransport")?.let { avt ->
            TeleDlna(etiqueta(x, "friendlyName") ?: URL(loc).host, avt, servicio("RenderingControl"), URL(loc).host, etiqueta(x, "modelName") ?: "")
        }
    } catch (_: Exception) { null }

    /** Donde las Samsung dejan su descripción de renderer. */
    fun sitioSamsung(ip: String): String = "http://$ip:9197/dmr"

    /** La descripción de una tele de prueba, si se permiten pruebas y la propiedad la dice. */
    fun teleDePrueba(): String = if (!pruebasPermitidas()) "" else try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, "debug.playerstream.dlna") as? String ?: ""
    } catch (_: Throwable) { "" }

    // --- Órdenes ---

    suspend fun parar(t: TeleDlna) { withContext(Dispatchers.IO) { soap(t, "Stop", "<InstanceID>0</InstanceID>") } }

    /** Para la tele y le da un momento antes de mandarle otra cosa. */
    suspend fun pararYEsperar(t: TeleDlna) {
        parar(t)
        delay(tiempos.trasParar)
    }

    suspend fun pausarT(t: TeleDlna) = t.pausar()
    suspend fun reanudarT(t: TeleDlna) = t.seguir()
    suspend fun irT(t: TeleDlna, ms: Long) = t.ir(ms)
    suspend fun estadoT(t: TeleDlna): Pair<Long, Long>? = t.estado()?.let { it.posMs to it.durMs }
    suspend fun pausadoT(t: TeleDlna) = t.pausado()
    suspend fun acabadoT(t: TeleDlna) = t.acabado()
    suspend fun volumenT(t: TeleDlna) = t.volumen()
    suspend fun ponerVolumenT(t: TeleDlna, v: Double) = t.ponerVolumen(v)

    // Espera a que la tele reproduzca de verdad (la posición avanza), como mucho 25 s.
    private suspend fun enMarcha(t: TeleDlna, mia: Int): Boolean {
        val marcha = ReglasDlna.EnMarcha()
        val fin = System.currentTimeMillis() + 25_000
        while (mia == vez && System.currentTimeMillis() < fin) {
            delay(1000)
            if (marcha.ver(t.estado()?.posMs, System.currentTimeMillis())) return true
        }
        return false
    }

    /**
     * Manda el vídeo a la tele: primero el enlace [directo] si se eligió, y si no va, [url] por
     * este móvil. [salida] se llama cuando la tele ya lo pone; [paso] cuenta qué se está haciendo.
     */
    suspend fun mandar(
        t: TeleDlna, directo: String?, url: String, tipo: String, titulo: String, posMs: Long, salida: () -> Unit,
        directoElegido: Boolean, subs: String?, sinSubs: (() -> Unit)?, paso: (String?) -> Unit, directoNo: () -> Unit,
    ): Salida {
        val mia = ++vez
        continuoDesdeMs = null
        try {
            if (directo != null && directoElegido && ReglasDlna.directoVale(false, tipo)) {
                paso("Probando el enlace directo en ${t.nombre}…")
                if (enviarDlna(t, subs, posMs, false, tipo, directo, titulo, ReglasDlna.PERFIL, sinSubs) && enMarcha(t, mia)) {
                    salida()
                    return Salida.DIRECTO
                }
                if (mia != vez) return Salida.OTRA_COSA
                directoNo()
            }
            paso("Enviando a ${t.nombre}…")
            val pedidosAntes = Retransmisor.pedidosVideo
            if (!enviarDlna(t, subs, posMs, false, tipo, url, titulo, ReglasDlna.PERFIL, sinSubs))
                return if (mia != vez) Salida.OTRA_COSA else Salida.NO_VA
            if (!enMarcha(t, mia)) return when {
                mia != vez -> Salida.OTRA_COSA
                Retransmisor.pedidosVideo == pedidosAntes -> Salida.NO_PIDE
                else -> Salida.NO_VA
            }
            salida()
            return Salida.RETRANSMITIDO
        } finally {
            paso(null)
        }
    }
}
