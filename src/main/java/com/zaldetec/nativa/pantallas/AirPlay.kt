package com.zaldetec.nativa.pantallas

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.UUID

/**
 * AirPlay para vídeo: las teles de la red (mDNS) y la sesión con una de ellas por HTTP sobre TCP,
 * con el emparejamiento HomeKit (código en la tele, luego verificación y canal cifrado) de las
 * teles de AirPlay 2.
 */
object AirPlay {
    /** Por donde van las líneas del registro de AirPlay. */
    @Volatile var registro: (String) -> Unit = {}

    /** Una tele con AirPlay, como la anuncia en la red. */
    class Tele(
        val id: String,
        val nombre: String,
        val modelo: String,
        val direccion: String,
        val puerto: Int,
        val txt: Map<String, String>,
    )

    internal fun deAparato(a: Mdns.Aparato): Tele = Tele(
        a.txt["deviceid"]?.takeIf { it.isNotEmpty() } ?: a.instancia,
        a.nombre, a.txt["model"] ?: "", a.direccion, a.puerto, a.txt,
    )

    // Los bits de "features": la parte baja y, tras la coma, la alta.
    private fun rasgos(txt: Map<String, String>): Long {
        val partes = (txt["features"] ?: txt["ft"] ?: return 0L).split(',')
        fun hex(s: String) = s.trim().removePrefix("0x").removePrefix("0X").toLongOrNull(16) ?: 0L
        return hex(partes[0]) or (partes.getOrNull(1)?.let { hex(it) shl 32 } ?: 0L)
    }

    /** ¿Reproduce vídeo? (bit 0 de features) */
    fun haceVideo(txt: Map<String, String>): Boolean = (rasgos(txt) and 1L) != 0L

    /** ¿Es AirPlay 2? (emparejamiento HomeKit, bit 38, o versión 300 o más) */
    fun esV2(txt: Map<String, String>): Boolean =
        (rasgos(txt) and (1L shl 38)) != 0L ||
            (txt["srcvers"]?.substringBefore('.')?.toIntOrNull() ?: 0) >= 300

    /** Lo que la tele dice de sí misma en público, para el registro. */
    fun datosPublicos(txt: Map<String, String>): String =
        listOf("model", "srcvers", "features", "flags").mapNotNull { k -> txt[k]?.let { "$k=$it" } }.joinToString(" ")

    /** Las teles AirPlay de la red que hacen vídeo, avisando de cada una en cuanto contesta. */
    fun buscar(espera: Long, alHallar: (Tele) -> Unit): List<Tele> =
        Mdns.buscar("_airplay._tcp.local", espera, null) { a ->
            if (haceVideo(a.txt)) alHallar(deAparato(a)) else registro("AirPlay: ${a.nombre} no hace vídeo")
        }.filter { haceVideo(it.txt) }.map { deAparato(it) }

    /**
     * Una sesión con una tele: [caja] guarda las llaves del emparejamiento y [idPropio] es cómo se
     * presenta este aparato.
     */
    class Sesion(val t: Tele, private val caja: EnTeleAirPlay.Caja, private val idPropio: String) {
        /** Hace la lista HLS desde el segundo que se le da (para rehacer el envío). */
        @Volatile var listaHls: ((Double) -> String?)? = null
        /** La tele contestó la última vez que se le preguntó. */
        @Volatile var vivo = false
            private set
        /** La tele no dice por dónde va. */
        @Volatile var aCiegas = false
            private set
        /** Falta el código de la tele para emparejar. */
        @Volatile var sinPermiso = false
            private set

        private val idSesion = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        private var socket: Socket? = null
        private var ins: InputStream? = null
        private var outs: OutputStream? = null
        private var escribe: ByteArray? = null
        private var lee: ByteArray? = null
        private var nEscribe = 0L
        private var nLee = 0L
        private var pendiente = ByteArray(0)
        private var srp: AirPlayCripto.SrpCliente? = null
        private var sal: ByteArray? = null
        private var bServidor: ByteArray? = null
        @Volatile private var info: Map<String, Any?>? = null
        @Volatile private var volumen: Double? = null
        @Volatile private var empezado = false

        private class Respuesta(val codigo: Int, val cuerpo: ByteArray)

        private fun abrirSocket() {
            cerrarSocket()
            val s = Socket()
            s.connect(InetSocketAddress(t.direccion, t.puerto), 5000)
            s.soTimeout = 15_000
            s.tcpNoDelay = true
            socket = s; ins = s.getInputStream(); outs = s.getOutputStream()
            escribe = null; lee = null; nEscribe = 0; nLee = 0; pendiente = ByteArray(0)
        }

        private fun cerrarSocket() {
            runCatching { socket?.close() }
            socket = null; ins = null; outs = null
        }

        // Una petición HTTP y su respuesta; por el canal cifrado si ya se verificó.
        @Synchronized
        private fun pedir(metodo: String, ruta: String, cuerpo: ByteArray = ByteArray(0), tipo: String? = null): Respuesta? = try {
            if (socket == null) abrirSocket()
            val cab = StringBuilder("$metodo $ruta HTTP/1.1\r\nHost: ${t.direccion}:${t.puerto}\r\n")
                .append("User-Agent: AirPlay/320.20\r\nX-Apple-Session-ID: $idSesion\r\nX-Apple-Device-ID: $idPropio\r\n")
                .append("Content-Length: ${cuerpo.size}\r\n")
            if (tipo != null) cab.append("Content-Type: $tipo\r\n")
            if (ruta.startsWith("/pair")) cab.append("X-Apple-HKP: 3\r\n")
            mandar(cab.append("\r\n").toString().toByteArray() + cuerpo)
            val linea = leerLinea()
            val codigo = linea.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
            var largo = 0
            while (true) {
                val l = leerLinea()
                if (l.isEmpty()) break
                if (l.startsWith("Content-Length:", true)) largo = l.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            vivo = true
            Respuesta(codigo, leerBytes(largo))
        } catch (e: Exception) {
            registro("AirPlay: ${t.nombre} no contesta a $ruta (${e.javaClass.simpleName})")
            vivo = false
            cerrarSocket()
            null
        }

        private fun mandar(datos: ByteArray) {
            val k = escribe
            val o = outs ?: throw IllegalStateException("sin conexión")
            if (k == null) { o.write(datos); o.flush(); return }
            // Cifrado: bloques de hasta 1024 bytes con su largo (2 bytes) como dato añadido.
            var i = 0
            while (i < datos.size) {
                val n = minOf(1024, datos.size - i)
                val largo = byteArrayOf(n.toByte(), (n shr 8).toByte())
                o.write(largo + AirPlayCripto.cifrar(k, AirPlayCripto.nonce(nEscribe++), datos.copyOfRange(i, i + n), largo))
                i += n
            }
            o.flush()
        }

        private fun leerCrudo(n: Int): ByteArray {
            val b = ByteArray(n)
            var i = 0
            val e = ins ?: throw IllegalStateException("sin conexión")
            while (i < n) { val r = e.read(b, i, n - i); if (r < 0) throw IllegalStateException("cerrada"); i += r }
            return b
        }

        private fun leerBytes(n: Int): ByteArray {
            val k = lee ?: return leerCrudo(n)
            while (pendiente.size < n) {
                val largo = leerCrudo(2)
                val m = (largo[0].toInt() and 0xFF) or ((largo[1].toInt() and 0xFF) shl 8)
                pendiente += AirPlayCripto.descifrar(k, AirPlayCripto.nonce(nLee++), leerCrudo(m + 16), largo)
            }
            return pendiente.copyOfRange(0, n).also { pendiente = pendiente.copyOfRange(n, pendiente.size) }
        }

        private fun leerLinea(): String {
            val sb = ByteArrayOutputStream()
            while (true) {
                val c = leerBytes(1)[0].toInt()
                if (c == '\n'.code) break
                if (c != '\r'.code) sb.write(c)
            }
            return sb.toString(Charsets.UTF_8.name())
        }

        private fun tlv(ruta: String, vararg pares: Pair<Int, ByteArray>): Map<Int, ByteArray>? =
            pedir("POST", ruta, AirPlayCripto.tlv(*pares), "application/octet-stream")
                ?.takeIf { it.codigo == 200 }?.let { AirPlayCripto.leerTlv(it.cuerpo) }

        /**
         * Conecta con la tele y, si es de AirPlay 2, verifica el emparejamiento guardado.
         * Falso si no contesta o si falta emparejar ([sinPermiso]).
         */
        fun conectar(): Boolean {
            sinPermiso = false
            return try {
                abrirSocket()
                vivo = true
                if (!esV2(t.txt)) return true
                val llaves = caja.llaves(t.id)
                if (llaves == null || !verificar(llaves)) { sinPermiso = true; abrirSocket(); false } else true
            } catch (e: Exception) {
                registro("AirPlay: ${t.nombre} no conecta (${e.javaClass.simpleName})")
                vivo = false
                false
            }
        }

        // Pair-verify con las llaves guardadas; si vale, el canal queda cifrado.
        private fun verificar(llaves: EnTeleAirPlay.Llaves): Boolean {
            val priv = AirPlayCripto.alAzar(32)
            val pub = AirPlayCripto.xPublica(priv)
            val r1 = tlv("/pair-verify", AirPlayCripto.PASO to byteArrayOf(1), AirPlayCripto.PUBLICA to pub) ?: return false
            val suya = r1[AirPlayCripto.PUBLICA] ?: return false
            val comun = AirPlayCripto.xComun(priv, suya)
            val clave = AirPlayCripto.hkdf(comun, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
            val dentro = AirPlayCripto.leerTlv(AirPlayCripto.descifrar(clave, AirPlayCripto.nonce("PV-Msg02"), r1[AirPlayCripto.CIFRADO] ?: return false))
            val suId = dentro[AirPlayCripto.ID] ?: return false
            if (!AirPlayCripto.edValida(llaves.suPublica, suya + suId + pub, dentro[AirPlayCripto.FIRMA] ?: return false)) return false
            val firma = AirPlayCripto.edFirmar(llaves.privada, pub + idPropio.toByteArray() + suya)
            val sub = AirPlayCripto.tlv(AirPlayCripto.ID to idPropio.toByteArray(), AirPlayCripto.FIRMA to firma)
            val r3 = tlv("/pair-verify", AirPlayCripto.PASO to byteArrayOf(3),
                AirPlayCripto.CIFRADO to AirPlayCripto.cifrar(clave, AirPlayCripto.nonce("PV-Msg03"), sub)) ?: return false
            if (r3.containsKey(AirPlayCripto.ERROR)) return false
            escribe = AirPlayCripto.hkdf(comun, "Control-Salt", "Control-Write-Encryption-Key")
            lee = AirPlayCripto.hkdf(comun, "Control-Salt", "Control-Read-Encryption-Key")
            return true
        }

        /** Le pide a la tele que enseñe el código para emparejar. */
        fun pedirPermiso() {
            pedir("POST", "/pair-pin-start")
            val r = tlv("/pair-setup", AirPlayCripto.METODO to byteArrayOf(0), AirPlayCripto.PASO to byteArrayOf(1))
            sal = r?.get(AirPlayCripto.SAL)
            bServidor = r?.get(AirPlayCripto.PUBLICA)
        }

        /** Empareja con el código que enseña la tele; guarda las llaves. Falso si no vale. */
        fun ponerCodigo(codigo: String): Boolean = try {
            val s = sal ?: throw IllegalStateException("sin sal")
            val b = bServidor ?: throw IllegalStateException("sin B")
            val cli = AirPlayCripto.SrpCliente(codigo).also { srp = it }
            val (a, m1) = cli.con(s, b)
            val r4 = tlv("/pair-setup", AirPlayCripto.PASO to byteArrayOf(3), AirPlayCripto.PUBLICA to a, AirPlayCripto.PRUEBA to m1)
            if (r4 == null || r4.containsKey(AirPlayCripto.ERROR) || !cli.pruebaValida(r4[AirPlayCripto.PRUEBA] ?: ByteArray(0))) false
            else {
                val privada = AirPlayCripto.alAzar(32)
                val publica = AirPlayCripto.edPublica(privada)
                val x = AirPlayCripto.hkdf(cli.K, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info")
                val firma = AirPlayCripto.edFirmar(privada, x + idPropio.toByteArray() + publica)
                val clave = AirPlayCripto.hkdf(cli.K, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
                val sub = AirPlayCripto.tlv(AirPlayCripto.ID to idPropio.toByteArray(), AirPlayCripto.PUBLICA to publica, AirPlayCripto.FIRMA to firma)
                val r6 = tlv("/pair-setup", AirPlayCripto.PASO to byteArrayOf(5),
                    AirPlayCripto.CIFRADO to AirPlayCripto.cifrar(clave, AirPlayCripto.nonce("PS-Msg05"), sub))
                val dentro = r6?.get(AirPlayCripto.CIFRADO)?.let { AirPlayCripto.leerTlv(AirPlayCripto.descifrar(clave, AirPlayCripto.nonce("PS-Msg06"), it)) }
                val suPublica = dentro?.get(AirPlayCripto.PUBLICA)
                if (suPublica == null) false
                else {
                    caja.guardar(t.id, EnTeleAirPlay.Llaves(privada, suPublica))
                    sinPermiso = false
                    conectar()
                }
            }
        } catch (e: Exception) {
            registro("AirPlay: ${t.nombre}, el código no empareja (${e.javaClass.simpleName})")
            false
        }

        /**
         * Manda la dirección [url] desde el segundo [pos] y espera hasta [espera] ms a que la tele
         * empiece. Verdadero si empezó.
         */
        fun empezar(url: String, pos: Double, espera: Long): Boolean {
            val destino = if (url.startsWith("rehacer:")) listaHls?.invoke(pos) ?: return false else url
            val cuerpo = Bplist.escribir(mapOf(
                "Content-Location" to destino,
                "Start-Position-Seconds" to pos,
                "uuid" to idSesion,
                "clientProcName" to "PlayerStream",
            ))
            val r = pedir("POST", "/play", cuerpo, "application/x-apple-binary-plist") ?: return false
            if (r.codigo !in 200..299) { registro("AirPlay: ${t.nombre} no acepta el vídeo (${r.codigo})"); return false }
            empezado = false
            aCiegas = false
            val fin = System.currentTimeMillis() + espera
            var sinDatos = 0
            while (System.currentTimeMillis() < fin) {
                Thread.sleep(1000)
                val i = refrescar()
                if (i == null) { if (!vivo) return false; if (++sinDatos >= 10) { aCiegas = true; return true }; continue }
                if (i.containsKey("error")) return false
                if (((i["rate"] as? Number)?.toDouble() ?: 0.0) > 0.0 || ((i["position"] as? Number)?.toDouble() ?: 0.0) > 0.0) {
                    empezado = true
                    return true
                }
            }
            return false
        }

        // Lo que dice la tele de la reproducción; null si no dice nada.
        private fun refrescar(): Map<String, Any?>? {
            val r = pedir("GET", "/playback-info")
            val d = r?.takeIf { it.codigo == 200 }?.let { Bplist.dicc(it.cuerpo) }?.takeIf { it.isNotEmpty() }
            info = d
            return d
        }

        /** (posición, duración) en segundos; fuera del hilo principal se le pregunta a la tele. */
        fun estado(): Pair<Double, Double>? {
            val i = if (Looper.myLooper() != Looper.getMainLooper()) refrescar() else info
            val dur = (i?.get("duration") as? Number)?.toDouble() ?: return null
            val pos = (i["position"] as? Number)?.toDouble() ?: return null
            return pos to dur
        }

        fun pausado(): Boolean = (refrescar()?.get("rate") as? Number)?.toDouble() == 0.0

        /** La tele dice que ha fallado. */
        fun fallo(): Boolean = info?.containsKey("error") == true

        /** Se acabó: la tele ya no contesta, o ya no tiene nada tras haber empezado, o llegó al final. */
        fun acabado(): Boolean {
            if (!vivo) return true
            val i = refrescar()
            if (i == null) return empezado && !aCiegas
            val dur = (i["duration"] as? Number)?.toDouble() ?: 0.0
            val pos = (i["position"] as? Number)?.toDouble() ?: 0.0
            if (pos > 0) empezado = true
            return dur > 0 && pos >= dur - 1.0
        }

        fun pausar() { pedir("POST", "/rate?value=0.000000") }

        fun seguir() { pedir("POST", "/rate?value=1.000000") }

        /** Salta al segundo [segundos]. */
        fun ir(segundos: Double) { pedir("POST", "/scrub?position=${"%.6f".format(Locale.ROOT, segundos)}") }

        fun ponerVolumen(v: Double): Boolean {
            val ok = pedir("POST", "/volume?volume=${"%.6f".format(Locale.ROOT, v)}")?.codigo in 200..299
            if (ok) volumen = v
            return ok
        }

        fun volumenPuesto(): Double? = volumen

        /** Para el vídeo en la tele. */
        fun parar() { pedir("POST", "/stop") }

        /** Suelta la conexión. */
        fun cerrar() {
            vivo = false
            cerrarSocket()
        }
    }
}
