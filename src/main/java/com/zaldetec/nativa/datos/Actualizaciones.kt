package com.zaldetec.nativa.datos

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider
import androidx.profileinstaller.DeviceProfileWriter
import androidx.profileinstaller.ProfileInstaller

import com.zaldetec.nativa.pruebasPermitidas

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

// Actualizaciones dentro de la app: leer el aviso, comparar versiones, descargar
// el APK por partes (Range), contrastar el hash firmado contra lo descargado y
// pedir la instalación con una sesión del instalador de Android.
object Actualizaciones {

    // Clave de la lista de direcciones guardadas.
    private const val GUARDADAS = "actualizaciones_guardadas"

    // Clave pública (en hexadecimal) con la que se comprueba el aviso firmado.
    // Vacía: no se exige firma.
    private const val clavePublica = ""

    // La dirección por defecto de esta compilación, cifrada (ver Cuenta.descifrar).
    private const val ofuscadoPorDefecto = ""

    // ── La dirección del aviso ──────────────────────────────────────────────
    // La dirección puesta a mano solo cuenta si no hay dirección de fábrica o si
    // esta instalación permite pruebas.
    fun elegible(): Boolean = deFabrica().isEmpty() || pruebasPermitidas()

    // La dirección por defecto de esta compilación, o vacío si no trae ninguna.
    fun deFabrica(): String =
        Cuenta.descifrar(ofuscadoPorDefecto.trim()).trim().trimEnd('/')
            .takeIf { it.isNotEmpty() }
            ?.let { "$it/playerstream.json" } ?: ""

    // La dirección efectiva del aviso: la puesta a mano si vale, si no la de
    // fábrica.
    fun direccion(): String = (if (elegible()) puesta() else "").ifEmpty { deFabrica() }

    // El valor guardado para este aparato, con reserva a Comunes.
    fun puesta(): String {
        val valor = Aparato.valores["url_actualizaciones"] ?: Comunes.get("url_actualizaciones")
        return valor?.toString()?.trim().orEmpty()
    }

    fun ponerDireccion(direccion: String) {
        Aparato.poner("url_actualizaciones", direccion.trim().ifEmpty { null })
        // Se quita de Comunes un valor viejo que pudiera quedar allí.
        if (Comunes.get("url_actualizaciones") != null) Comunes.poner("url_actualizaciones", null)
    }

    // Las direcciones guardadas, cada una con su nombre (o la propia dirección
    // si no lo tiene), en el orden en que se guardaron.
    fun guardadas(): List<Pair<String, String>> {
        val array = Datos.leer(GUARDADAS).optJSONArray("lista") ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val direccion = o.optString("direccion").takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            (o.optString("nombre").ifEmpty { direccion }) to direccion
        }
    }

    // Mete una dirección al final de la lista; si ya estaba, se quita la vieja.
    // Sin nombre, el nombre es la dirección.
    fun guardar(nombre: String, direccion: String): Boolean {
        val sin = guardadas().filterNot { it.second == direccion.trim() }
        val linea = nombre.trim().ifEmpty { direccion.trim() } to direccion.trim()
        return escribirGuardadas(sin + linea)
    }

    // Saca una dirección de la lista; no toca a la puesta.
    fun quitar(direccion: String): Boolean =
        escribirGuardadas(guardadas().filterNot { it.second == direccion })

    private fun escribirGuardadas(lista: List<Pair<String, String>>): Boolean =
        Datos.guardarYa(GUARDADAS, JSONObject().put("lista", JSONArray(lista.map {
            JSONObject().put("nombre", it.first).put("direccion", it.second)
        })))

    // Las notas en el idioma de la app: la primera que haya entre los objetos
    // dados, o null si ninguno las trae.
    private fun notasDe(vararg objetos: JSONObject?): String? {
        val idioma = Idiomas.app().substringBefore('-').lowercase()
        for (o in objetos) {
            val notas = o?.optJSONObject("notas_idiomas")?.optString(idioma)?.trim()
            if (!notas.isNullOrEmpty()) return notas
        }
        return null
    }

    // Consulta del aviso: la versión ofrecida con sus notas, o null si no es más
    // nueva que la instalada o no es para esta app y plataforma. Con clave
    // pública, un aviso sin firma válida es un error.
    suspend fun mirar(context: Context, url: String = direccion()): Nueva? = withContext(Dispatchers.IO) {
        require(url.isNotEmpty())
        // Si el aviso no ha cambiado, se usa la copia guardada sin transferirlo.
        val clave = "versiones|$url"
        val guardada = NoHaCambiado.dato(clave) as? String
        val peticion = Request.Builder().url(url).header("User-Agent", UA)
        guardada?.let { NoHaCambiado.etag(clave)?.let { et -> peticion.header("If-None-Match", et) } }
        val (etag, cuerpo) = red.newCall(peticion.build()).execute().use { resp ->
            when {
                resp.code == 304 && guardada != null -> null to null
                resp.isSuccessful -> resp.header("ETag") to (resp.body?.string().orEmpty())
                else -> throw IOException("HTTP ${resp.code}")
            }
        }
        val texto = cuerpo ?: guardada!!
        val json = JSONObject(texto)
        if (texto !== guardada) NoHaCambiado.guardar(clave, etag, texto)
        val rama = json.optJSONObject("android") ?: json

        // Con clave pública solo vale lo firmado.
        val bruto = rama.optString("firmado")
        if (!clavePublica.isBlank()) {
            if (bruto.isEmpty() || !firmaBuena(bruto, rama.optString("firma"))) {
                error("La versi\u00f3n nueva no est\u00e1 firmada por quien reparte la app: no se instala.")
            }
            val firmado = JSONObject(bruto)
            // Otra app u otra plataforma: no es para aquí.
            if (firmado.optString("app") != "playerstream" || firmado.optString("plataforma") != "android") {
                return@withContext null
            }
            if (!Pattern.compile("").matcher(firmado.optString("sha256")).matches()) {
                error("La versi\u00f3n nueva no est\u00e1 firmada por quien reparte la app: no se instala.")
            }
            val version = firmado.optString("version")
            if (version.isEmpty() || !masNueva(version, instalada(context))) return@withContext null
            return@withContext Nueva(
                version,
                rama.optString("url"),
                notasDe(firmado) ?: firmado.optString("notas"),
                firmado.optString("sha256"),
                firmado.optLong("", -1L),
            )
        }
        val version = rama.optString("version")
        val url = rama.optString("url")
        if (version.isEmpty() || !masNueva(version, instalada(context))) return@withContext null
        // Las notas por idioma primero; si no, las de la rama o las de arriba.
        val notas = notasDe(rama, json)
            ?: rama.optString("notas").ifEmpty { json.optString("notas") }
        return@withContext Nueva(version, url, notas)
    }

    // Comprueba la firma Ed25519 (en hexadecimal) de un texto con la clave
    // pública. Cualquier fallo cuenta como firma mala.
    private fun firmaBuena(firmado: String, firma: String): Boolean {
        fun hex(texto: String): ByteArray =
            ByteArray(texto.length / 2) { texto.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        return try {
            val clave = clavePublica.trim()
            val verificador = Ed25519Signer()
            verificador.init(false, Ed25519PublicKeyParameters(hex(clave), 0))
            val bytes = firmado.toByteArray()
            verificador.update(bytes, 0, bytes.size)
            verificador.verifySignature(hex(firma))
        } catch (_: Exception) {
            false
        }
    }

    data class Nueva(
        val version: String,
        val url: String,
        val notas: String,
        // Del aviso firmado; sin firma no hay hash ni tamaño que contrastar.
        val sha256: String? = null,
        val tam: Long = -1L,
    )

    // La versión instalada, o "0" si no se puede leer.
    fun instalada(context: Context): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        } catch (e: Exception) {
            "0"
        }

    // Compara parte a parte; lo que no es número cuenta como 0.
    fun masNueva(remota: String, local: String): Boolean {
        val r = remota.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val l = local.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val diff = r.getOrElse(i) { 0 } - l.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    private val red = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // Cabecera User-Agent de las peticiones del aviso y de la descarga.
    private const val UA = "PlayerStream/nativa"

    // ── La bajada del archivo ────────────────────────────────────────────────
    // Se baja por partes, con Range: lo que entra queda escrito en un archivo
    // «.parte», y un corte se retoma desde donde se quedó. El hash se calcula
    // sobre lo que ya hay en disco y se sigue alimentando al bajar; si el
    // servidor ignora Range, se vuelve a empezar desde cero.
    //
    // El «.parte.de» guarda a qué versión pertenece el «.parte» (sha o, sin
    // firma, URL): un parte de otra versión se tira.
    suspend fun descargar(context: Context, nueva: Nueva, alProgreso: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            require(nueva.url.isNotEmpty())
            // Con clave pública, sin hash firmado no hay descarga.
            if (clavePublica.isNotBlank() && nueva.sha256.isNullOrEmpty()) {
                error("La versi\u00f3n nueva no est\u00e1 firmada por quien reparte la app: no se instala.")
            }
            val destino = destino(context)
            val parte = File(destino.parentFile, "PlayerStream.apk.parte")
            val marca = File(destino.parentFile, "PlayerStream.apk.parte.de")
            val identidad = nueva.sha256?.lowercase().orEmpty().ifEmpty { nueva.url }
            val conNet = nueva.tam > 0

            var hecho = if (conNet && parte.exists() && parte.length() <= nueva.tam) {
                val de = try {
                    marca.readText().trim()
                } catch (_: Exception) {
                    ""
                }
                if (de == identidad) parte.length() else 0L
            } else 0L
            if (hecho == 0L) {
                parte.delete()
                try {
                    marca.writeText(identidad)
                } catch (_: Exception) {
                }
            }

            // El hash de partida sale de lo que ya hay en disco; el resto se va
            // añadiendo al bajar.
            val md = MessageDigest.getInstance("SHA-256")
            if (hecho > 0) parte.inputStream().use { ins ->
                val buf = ByteArray(65_536)
                while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            }
            if (hecho > 0) Log.i("PlayerStream", "Actualizaci\u00f3n ${nueva.version}: sigue por donde iba (${hecho / 1024}")

            var ultimo = -2
            var respirados = 0
            while (true) {
                val antes = hecho
                try {
                    val peticion = Request.Builder().url(nueva.url).header("User-Agent", UA)
                    if (hecho > 0) peticion.header("Range", "bytes=$hecho-")
                    red.newCall(peticion.build()).execute().use { resp ->
                        if (resp.code == 416) {
                            // El servidor no acepta el tramo pedido: se tira lo
                            // bajado y el hash, y se reintenta desde cero.
                            hecho = 0; md.reset(); parte.delete(); throw IOException("HTTP 416")
                        }
                        if (!resp.isSuccessful) {
                            // Los 5xx se reintentan; el resto no.
                            if (resp.code >= 500) throw IOException("HTTP ${resp.code}")
                            error("No se ha podido descargar (HTTP ${resp.code}).")
                        }
                        if (hecho > 0 && resp.code != 206) { hecho = 0; md.reset() } // el servidor ignora Range
                        val peso: Long? = when {
                            resp.code == 206 -> resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                            else -> resp.body?.contentLength()?.takeIf { it >= 0 }
                        }
                        if (nueva.tam > 0 && peso != null && peso != nueva.tam) {
                            // El tamaño anunciado no es el firmado: no hace falta
                            // terminar de bajarlo.
                            parte.delete(); marca.delete()
                            error("Lo descargado no es la versi\u00f3n publicada (su huella no coincide): no se instala.")
                        }
                        val total = nueva.tam.takeIf { it > 0 } ?: resp.body?.contentLength() ?: -1L

                        resp.body!!.byteStream().use { ins ->
                            FileOutputStream(parte, hecho > 0).use { out ->
                                val buf = ByteArray(65_536)
                                while (true) {
                                    val n = ins.read(buf); if (n < 0) break
                                    out.write(buf, 0, n); hecho += n
                                    md.update(buf, 0, n)
                                    if (nueva.tam > 0 && hecho > nueva.tam) {
                                        parte.delete(); marca.delete()
                                        error("Lo descargado no es la versi\u00f3n publicada (su huella no coincide): no se instala.")
                                    }
                                    val pct = if (total > 0) (hecho * 100 / total).toInt() else -1
                                    if (pct != ultimo) { ultimo = pct; withContext(Dispatchers.Main) { alProgreso(pct) } }
                                }
                            }
                        }
                        // Cerró sin error pero corto: se trata como un corte.
                        if (conNet && hecho < nueva.tam) throw IOException("Descarga cortada")
                    }
                    break
                } catch (e: IOException) {
                    // Un intento que trajo datos devuelve los cinco intentos; sin
                    // avance, se van gastando.
                    respirados = if (hecho > antes) 1 else respirados + 1
                    if (!conNet || respirados > 5) throw e
                    Log.i("PlayerStream", "Actualizaci\u00f3n ${nueva.version}: cortada en ${hecho / 1024}${e.message}")
                    delay(minOf(30_000L, 2_000L shl (respirados - 1)))
                }
            }

            // El hash del archivo entero contra el firmado, y el tamaño.
            if (nueva.sha256.isNullOrEmpty().not()) {
                val sha = md.digest().joinToString("") { "".format(it) }
                if (!sha.equals(nueva.sha256, ignoreCase = true) ||
                    (nueva.tam > 0 && hecho != nueva.tam)
                ) {
                    parte.delete(); marca.delete()
                    error("Lo descargado no es la versi\u00f3n publicada (su huella no coincide): no se instala.")
                }
            }
            marca.delete()

            // Antes de darlo por bueno: que sea un APK, que sea esta app y que no
            // sea más viejo que lo instalado.
            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(parte.path, 0)
            if (info == null) {
                parte.delete()
                error("El archivo descargado no es un APK.")
            }
            if (info.packageName != context.packageName) {
                parte.delete()
                error("El archivo descargado no es PlayerStream.")
            }
            val instalado = pm.getPackageInfo(context.packageName, 0)
            val codigoBajado =
                if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            val codigoInstalado =
                if (Build.VERSION.SDK_INT >= 28) instalado.longVersionCode else @Suppress("DEPRECATION") instalado.versionCode.toLong()
            if (codigoBajado < codigoInstalado) {
                parte.delete()
                error("La versi\u00f3n descargada es m\u00e1s vieja que la instalada.")
            }

            if (destino.exists()) destino.delete()
            parte.renameTo(destino)
            Log.i("PlayerStream", "Actualizaci\u00f3n ${nueva.version} descargada (${destino.length() / 1024}")
            destino
        }

    // Ruta del APK descargado, dentro de la caché.
    private fun destino(context: Context): File =
        File(File(context.cacheDir, "actualizacion").apply { mkdirs() }, "PlayerStream.apk")

    fun limpiar(context: Context) {
        File(context.cacheDir, "actualizacion").deleteRecursively()
    }

    // Limpieza de lo que sobra de una actualización:
    //  · el APK, si ya está instalado, no se puede leer o tiene más de una semana;
    //  · el «.parte», su «.parte.de» y el perfil, si tienen más de un día.
    // Devuelve los bytes liberados.
    fun limpiarSobrante(context: Context): Long {
        val ahora = System.currentTimeMillis()
        val raiz = File(context.cacheDir, "actualizacion")
        var tirado = 0L

        val apk = File(raiz, "PlayerStream.apk")
        if (apk.exists()) {
            val pm = context.packageManager
            val bajado = try {
                pm.getPackageArchiveInfo(apk.path, 0)
            } catch (_: Exception) {
                null
            }
            val instalado = try {
                pm.getPackageInfo(context.packageName, 0)
            } catch (_: Exception) {
                null
            }
            fun codigo(p: PackageInfo) =
                if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
            val instalada = bajado != null && instalado != null && codigo(bajado) <= codigo(instalado)
            if (instalada || bajado == null || ahora - apk.lastModified() > 7 * 86_400_000L) {
                tirado += apk.length()
                apk.delete()
            }
        }
        for (archivo in listOf(
            File(raiz, "PlayerStream.apk.parte"),
            File(raiz, "PlayerStream.apk.parte.de"),
            File(context.cacheDir, "perfil_actualizacion.prof"),
        )) {
            if (archivo.exists() && ahora - archivo.lastModified() > 86_400_000L) {
                tirado += archivo.length()
                archivo.delete()
            }
        }
        if (tirado > 0) Log.i("PlayerStream", "Actualizaciones: lo ya instalado o viejo, fuera (${tirado / 1024}")
        return tirado
    }

    // ── La instalación ───────────────────────────────────────────────────────
    // Sin permiso para instalar, se abren los ajustes y se devuelve false. Con
    // él, se instala con una sesión (con perfil); si la sesión no se puede
    // abrir, con el instalador de Android.
    fun instalar(activity: Activity, file: File): Boolean {
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            try {
                activity.startActivity(
                    Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:${activity.packageName}"))
                )
            } catch (e: Exception) {
                activity.startActivity(Intent("android.settings.SECURITY_SETTINGS"))
            }
            return false
        }
        val aplicacion = activity.applicationContext
        Thread {
            try {
                sesion(aplicacion, file, true)
            } catch (e: Exception) {
                Log.w("PlayerStream", "Actualizaciones: sin sesi\u00f3n de instalaci\u00f3n (${e.message}): el instalador de Android")
                activity.runOnUiThread { conElInstalador(activity, file) }
            }
        }.start()
        return true
    }

    // Abre el APK con el instalador del sistema, a través del FileProvider.
    internal fun conElInstalador(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.actualizacion", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    // Instala el APK con una sesión del PackageInstaller; con conPerfil, añade
    // el perfil de la versión nueva como «base.dm». El resultado llega a
    // AvisoInstalacion.
    @Throws(IOException::class)
    internal fun sesion(context: Context, file: File, conPerfil: Boolean) {
        val instalador = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(file.length())
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = instalador.createSession(params)
        instalador.openSession(id).use { sesion ->
            FileInputStream(file).use { entrada ->
                sesion.openWrite("base.apk", 0L, file.length()).use { salida ->
                    entrada.copyTo(salida, 65_536)
                    sesion.fsync(salida)
                }
            }
            val perfil = if (conPerfil) perfil(context, file) else null
            if (perfil != null) {
                sesion.openWrite("base.dm", 0L, perfil.size.toLong()).use { salida ->
                    salida.write(perfil)
                    sesion.fsync(salida)
                }
            }
            val aviso = Intent(context, AvisoInstalacion::class.java).setPackage(context.packageName)
                .putExtra("apk", file.absolutePath).putExtra("perfil", perfil != null)
            val pendiente = PendingIntent.getBroadcast(
                context, id, aviso,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            )
            Log.i(
                "PlayerStream",
                "Actualizaciones: instalando ${file.length()} bytes" +
                    (if (perfil != null) " con su perfil (${perfil.size} bytes)" else "")
            )
            sesion.commit(pendiente.intentSender)
        }
    }

    // ── Perfil para la actualización ─────────────────────────────────────────
    // Se genera el perfil de la versión descargada con el formato de este
    // dispositivo y se devuelve comprimido como «primary.prof», para ir junto
    // al APK en la sesión de instalación. null si no se puede: la
    // actualización se instala igual, sin perfil.
    internal fun perfil(context: Context, file: File): ByteArray? {
        try {
            if (Build.VERSION.SDK_INT < 28) return null
            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(file.path, 0) ?: error("")
            val ai = info.applicationInfo ?: error("sin applicationInfo")
            ai.sourceDir = file.path
            ai.publicSourceDir = file.path
            val assets = pm.getResourcesForApplication(ai).assets
            val prof = File(context.cacheDir, "perfil_actualizacion.prof")
            prof.delete()
            prof.createNewFile()
            // El último resultado no satisfactorio, para los mensajes de error.
            var dice = ""
            val diag = object : ProfileInstaller.DiagnosticsCallback {
                override fun onDiagnosticReceived(code: Int, data: Any?) {}

                override fun onResultReceived(code: Int, data: Any?) {
                    if (code != 1) dice = "resultado $code" + (if (data != null) " ($data)" else "")
                }
            }
            val escritor = DeviceProfileWriter(assets, Executor { it.run() }, diag, "base.apk", prof)
            if (!escritor.deviceAllowsProfileInstallerAotWrites()) error("este Android no lo admite ($dice)")
            val leido = escritor.read()
            leido.transcodeIfNeeded()
            leido.write()
            val bytes = prof.readBytes()
            prof.delete()
            if (bytes.isEmpty()) error("perfil vac\u00edo ($dice)")
            val salida = ByteArrayOutputStream()
            ZipOutputStream(salida).use { zip ->
                zip.putNextEntry(ZipEntry("primary.prof"))
                zip.write(bytes)
                zip.closeEntry()
            }
            Log.i("PlayerStream", "Actualizaciones: perfil de la versi\u00f3n nueva, ${bytes.size} bytes en el formato de este dispositivo")
            return salida.toByteArray()
        } catch (e: Exception) {
            Log.w("PlayerStream", "Actualizaciones: sin el perfil (${e.message})")
            return null
        }
    }

    // Resultado de la sesión de instalación. Si falla (y no porque el usuario la
    // cancelara), se reintenta sin perfil o con el instalador de Android.
    class AvisoInstalacion : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
            val apk = File(intent.getStringExtra("apk") ?: "")
            when (estado) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val pedir = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                    pedir?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
                        try {
                            context.startActivity(it)
                        } catch (e: Exception) {
                            Log.w("PlayerStream", "Actualizaciones: ${e.message}")
                        }
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> Log.i("PlayerStream", "Actualizaciones: instalada")
                else -> {
                    Log.w("PlayerStream", "Actualizaciones: no se ha instalado ($estado: $mensaje)")
                    if (estado != PackageInstaller.STATUS_FAILURE_ABORTED && apk.exists()) {
                        if (intent.getBooleanExtra("perfil", false)) {
                            Thread {
                                try {
                                    sesion(context.applicationContext, apk, false)
                                } catch (e: Exception) {
                                    conElInstalador(context, apk)
                                }
                            }.start()
                        } else {
                            conElInstalador(context, apk)
                        }
                    }
                }
            }
        }
    }
}
