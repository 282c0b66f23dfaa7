package com.zaldetec.nativa.datos

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * La cuenta (tema "cuenta": servidor, usuario, token y llave) y lo que se le pide a su servidor.
 * La llave, sacada del usuario y la contraseña, cifra los secretos que viajan con la cuenta.
 */
object Cuenta {
    /** El servidor de cuentas de PlayerStream. */
    const val PLAYERSTREAM = "@playerstream"

    /** Su dirección, oculta en la app (ver [descifrar]): en blanco. */
    private const val DIRECCION_OCULTA = ""

    /** Sube cada vez que cambia la cuenta guardada. */
    var version by mutableIntStateOf(0)
        private set

    /** La sesión de la cuenta ya no vale (el servidor dijo 401). */
    var caducada by mutableStateOf(false)

    /** Lo que da [vincularPedir]: el código que se aprueba desde otro dispositivo y cuánto dura (s). */
    class Vinculo(val servidor: String, val codigo: String, val dura: Int, val id: String)

    /** La cuenta guardada, o null si no hay. */
    fun guardada(): JSONObject? = Datos.leerSiSePuede("cuenta")?.takeIf { it.optString("usuario").isNotEmpty() }

    private fun guardar(c: JSONObject) {
        Datos.guardarYa("cuenta", c, true)
        version++
    }

    // ── El servidor ──────────────────────────────────────────────────────────

    fun esPlayerStream(servidor: String): Boolean =
        servidor == PLAYERSTREAM || (url(PLAYERSTREAM).isNotEmpty() && url(servidor) == url(PLAYERSTREAM))

    /** La dirección del servidor, sin barra al final. */
    fun url(servidor: String): String {
        val s = if (servidor == PLAYERSTREAM) descifrar(DIRECCION_OCULTA) else servidor
        val t = s.trim().trimEnd('/')
        return if (t.isEmpty() || t.contains("://")) t else "https://$t"
    }

    /** Con qué aparato se habla (cabecera X-Aparato). */
    fun aparato(): String = NombreAparato.id()

    /** Pide [ruta] al servidor; con [datos], por POST. Cualquier fallo es [FalloCuenta]. */
    suspend fun pedir(servidor: String, ruta: String, datos: JSONObject? = null, token: String? = null, espera: Int = 15000): JSONObject =
        withContext(Dispatchers.IO) { coroutineScope { PedirCuenta(servidor, ruta, datos, token, espera)(this) } }

    suspend fun pedirConToken(servidor: String, ruta: String, datos: JSONObject?, token: String): JSONObject =
        pedir(servidor, ruta, datos, token)

    /** Lo compartido (catálogos, listas…) va al servidor de la cuenta. */
    suspend fun pedirCompartir(servidor: String, ruta: String, datos: JSONObject? = null, token: String? = null): JSONObject =
        pedir(servidor, ruta, datos, token)

    /** El saludo del servidor (qué admite); null si no contesta. */
    suspend fun hola(servidor: String): JSONObject? =
        try { pedir(servidor, "/hola", espera = 8000) } catch (e: FalloCuenta) { null }

    /** El saludo solo si ha cambiado desde [etag]: (saludo o null si no cambió, etag); null si no contesta. */
    suspend fun holaSiCambia(servidor: String, etag: String?): Pair<JSONObject?, String?>? = withContext(Dispatchers.IO) {
        try { CuentaPedirSiCambia(servidor, null, "/hola", etag, 8000).pedirSiCambia() } catch (e: FalloCuenta) { null }
    }

    /** El aviso de privacidad del servidor; null si no tiene. */
    suspend fun privacidad(servidor: String): String? = try {
        pedir(servidor, "/privacidad").optString("texto").ifEmpty { null }
    } catch (e: FalloCuenta) {
        if (e.codigo == 404) null else throw e
    }

    /** Los servidores de cuentas que se pueden elegir. */
    suspend fun buscarServidores(): List<JSONObject> = try {
        val lista = pedir(PLAYERSTREAM, "/servidores", espera = 8000).optJSONArray("servidores") ?: JSONArray()
        (0 until lista.length()).mapNotNull { lista.optJSONObject(it) }
    } catch (e: FalloCuenta) {
        emptyList()
    }

    /** El correo de la cuenta; null sin cuenta o sin correo. */
    suspend fun correo(): String? {
        val c = guardada() ?: return null
        return pedir(c.optString("servidor"), "/correo", token = c.optString("token")).optString("correo").ifEmpty { null }
    }

    /** Apunta en la cuenta guardada el id que le da el servidor. */
    fun ponerId(servidor: String, usuario: String, id: Long) {
        val c = guardada() ?: return
        if (c.optString("servidor") != servidor || !c.optString("usuario").equals(usuario, ignoreCase = true)) return
        guardar(c.put("id", id))
    }

    /** Todos los ajustes de la cuenta en el servidor. */
    suspend fun ajustesDelServidor(servidor: String, token: String): HashMap<String, JSONObject> =
        coroutineScope { AjustesDelServidor(servidor, token)(this) }

    // ── Lo que no se enseña ──────────────────────────────────────────────────

    /** El texto sin claves, usuarios, tokens ni demás datos de cuentas (lo tapa [Log.tapar]). */
    fun tapar(texto: String): String = Log.tapar(texto)

    /** El registro, tapado igual, para guardarlo o mandarlo. */
    fun taparRegistro(registro: String): String = Log.tapar(registro)

    /** Manda el registro, tapado, al servidor de PlayerStream. */
    suspend fun mandarRegistro(registro: String, asunto: String, mensaje: String) {
        val c = guardada()
        pedir(PLAYERSTREAM, "/registro", JSONObject().put("asunto", asunto).put("mensaje", mensaje)
            .put("registro", taparRegistro(registro)), c?.optString("token")?.ifEmpty { null })
    }

    fun lineaBajoClave(): String? = guardada().let { ReglasLlave.lineaBajoClave(it != null, ReglasLlave.llaveDe(it)) }

    // ── La llave y el cifrado ────────────────────────────────────────────────

    /** La llave que sale del usuario y la contraseña (PBKDF2), en Base64. */
    fun llaveDe(usuario: String, clave: String): String {
        val kit = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(clave.toCharArray(),
            ("PlayerStream|cuenta|" + usuario.trim().lowercase()).toByteArray(Charsets.UTF_8), 300_000, 256))
        return Base64.encodeToString(kit.encoded, Base64.NO_WRAP)
    }

    /** El valor cifrado con la llave, en su sobre ({"datos": "c1:…"}). */
    fun cifrar(llave: String, valor: Any?): JSONObject = JSONObject().put("datos", Sincro.cifrar(llave, valor))

    /**
     * Los códigos y direcciones que la app trae cifrados con su propia clave. Esa clave no está en
     * estas fuentes: no se descifra nada y se da en blanco.
     */
    fun descifrar(oculto: String): String = ""

    /** Abre lo cifrado con [Sincro.cifrar]; null si no es de esa llave o está roto. */
    fun descifrar(llave: String, cifrado: String): Any? = try {
        if (!cifrado.startsWith("c1:")) null else {
            val k = Base64.decode(llave, Base64.DEFAULT)
            val todo = Base64.decode(cifrado.substring(3), Base64.NO_WRAP)
            val nonce = todo.copyOfRange(0, 16)
            val cif = todo.copyOfRange(16, todo.size - 32)
            val tag = todo.copyOfRange(todo.size - 32, todo.size)
            val claveMac = MessageDigest.getInstance("SHA-256").run { update(k); update("firmar".toByteArray(Charsets.UTF_8)); digest() }
            val suyo = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(claveMac, "HmacSHA256")) }.doFinal(nonce + cif)
            if (!MessageDigest.isEqual(suyo, tag)) null else {
                val claveCif = MessageDigest.getInstance("SHA-256").run { update(k); update("cifrar".toByteArray(Charsets.UTF_8)); digest() }
                val claro = Cipher.getInstance("AES/CTR/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(claveCif, "AES"), IvParameterSpec(nonce))
                }.doFinal(cif)
                JSONTokener(String(claro, Charsets.UTF_8)).nextValue().takeIf { it != JSONObject.NULL }
            }
        }
    } catch (e: Exception) {
        null
    }

    /** Lo cifrado se abre con la llave (sin llave, o si no abre, null); lo que no va cifrado pasa tal cual. */
    fun abrir(llave: String?, guardado: String): Any? =
        if (guardado.startsWith("c1:")) llave?.let { descifrar(it, guardado) } else guardado

    // ── Entrar, vincular y salir ─────────────────────────────────────────────

    /** Pide un código para entrar aprobándolo desde otro dispositivo con la cuenta. */
    suspend fun vincularPedir(servidor: String): Vinculo {
        val r = pedir(servidor, "/vincular", JSONObject().put("aparato", NombreAparato.nombre()))
        return Vinculo(servidor, r.optString("codigo"), r.optInt("dura", 300), r.optString("id"))
    }

    /** Mira si ya se aprobó: la cuenta para [traer] (con la llave ya abierta) o null si aún no. */
    suspend fun vincularMirar(v: Vinculo): JSONObject? {
        val r = pedir(v.servidor, "/vincular/${v.id}")
        if (r.optString("token").isEmpty()) return null
        r.put("servidor", v.servidor)
        r.remove("llave_envuelta")?.let { envuelta ->
            val dentro = (envuelta as? JSONObject)?.optString("datos")
                ?.let { descifrar(llaveDe(r.optString("usuario"), v.codigo), it) } as? JSONObject
            dentro?.optString("llave")?.ifEmpty { null }?.let { r.put("llave", it) }
        }
        return r
    }

    /** Aprueba desde aquí el código [codigo] del vínculo [id]: le pasa la llave, envuelta con el código. */
    suspend fun vincularAprobar(id: String, codigo: String) {
        val c = guardada() ?: throw FalloCuenta("No hay cuenta en este dispositivo.")
        val llave = ReglasLlave.llaveDe(c)
        if (!ReglasLlave.puedeAprobar(llave)) throw FalloCuenta(ReglasLlave.NO_APRUEBA_SIN_LLAVE)
        val envuelta = cifrar(llaveDe(c.optString("usuario"), codigo.trim().uppercase()), JSONObject().put("llave", llave))
        pedir(c.optString("servidor"), "/vincular/aprobar",
            JSONObject().put("id", id).put("codigo", codigo.trim().uppercase()).put("llave_envuelta", envuelta), c.optString("token"))
    }

    /** Los secretos guardados solo aquí vuelven a ponerse para subir, ya con la llave de la cuenta. */
    suspend fun custodiar() = withContext(Dispatchers.IO) {
        val c = guardada() ?: return@withContext
        val llave = ReglasLlave.llaveDe(c) ?: return@withContext
        val pend = LlaveDeLaCuenta.de(c.optString("usuario").ifEmpty { null }).toMutableMap()
        if (pend.isEmpty()) return@withContext
        val ajustes = Datos.leer("sincro").optJSONObject("copia")?.optJSONObject("ajustes") ?: JSONObject()
        LlaveDeLaCuenta.ponerPendientes(pend, ajustes.keys().asSequence().associateWith { ajustes.opt(it) }, llave, false)
    }

    /**
     * Entra en la cuenta [c] (servidor, usuario, token y, si la hay, llave) y trae sus datos. Si la
     * cuenta está vacía y aquí hay algo, pregunta qué llevarse ([Traslado]); [partes] es la
     * respuesta. Devuelve el mensaje para el usuario.
     */
    suspend fun traer(c: JSONObject, partes: Set<String>? = null): String = withContext(Dispatchers.IO) {
        val cuenta = JSONObject(c.toString())
        guardar(cuenta)
        caducada = false
        if (cuenta.has("confirmar")) {
            Sincro.esperandoCodigo()
            return@withContext "Te hemos mandado un código al correo: escríbelo para acabar de entrar."
        }
        if (Traslado.alEntrar(cuenta) != ReglasTraslado.AlEntrar.NUEVA) {
            Sincro.empezar(); sincroEmpezar()
            return@withContext "Cuenta conectada."
        }
        // Todo lo de la cuenta, página a página.
        val servidor = cuenta.optString("servidor"); val token = cuenta.optString("token")
        val filas = ArrayList<JSONArray>()
        var rev = 0
        var respuesta = pedir(servidor, "/datos?desde=0", token = token)
        while (true) {
            respuesta.optJSONArray("entradas")?.let { for (i in 0 until it.length()) it.optJSONArray(i)?.let(filas::add) }
            rev = respuesta.optInt("hasta", rev)
            if (!respuesta.optBoolean("mas")) break
            respuesta = pedir(servidor, "/datos?desde=$rev", token = token)
        }
        val porTablas = HashMap<String, HashMap<String, Any?>>()
        for (fila in filas) porTablas.getOrPut(fila.optString(0)) { HashMap() }[fila.optString(1)] = if (fila.isNull(2)) null else fila.opt(2)
        val ajustes = porTablas["ajustes"].orEmpty()
        val llave = ReglasLlave.llaveDe(cuenta)
        val vacia = Traslado.cuentaVacia(porTablas, ajustes, llave, Sincro.SECRETOS) { k ->
            ((ajustes[k] as? JSONObject)?.opt("valor") as? String)?.let { abrir(llave, it) }
        }
        if (vacia) {
            val foto = Traslado.leerLocal()
            val llevar = partes ?: Traslado.partes(foto).let { hay ->
                if (hay.isNotEmpty()) {
                    Traslado.preguntar(cuenta, hay)
                    return@withContext "Tu cuenta está vacía: elige qué llevarte de este dispositivo."
                }
                emptySet()
            }
            Traslado.dejar(foto, llevar, porTablas["perfiles"].orEmpty().entries.firstOrNull { it.value != null }?.key)
            Traslado.olvidar()
            Sincro.desdeCero(cuenta)
            Traslado.alAcabar()
            return@withContext "Cuenta conectada: lo de este dispositivo se sube a ella."
        }
        // La cuenta tiene datos: llegan aquí y su copia queda como la sabida.
        val estado = JSONObject().apply { for (t in Sincro.TABLAS) put(t, JSONObject()) }
        Sincro.aplicar(filas, estado, llave, emptySet())
        Sincro.desdeLoTraido(cuenta, rev, porTablas, ajustes)
        // Se queda en el perfil de ahora si la cuenta lo tiene; si no, entra en el último usado de la cuenta.
        withContext(Dispatchers.Main) {
            Perfiles.cargar(false)
            val reciente = porTablas["perfiles"].orEmpty().entries.sortedWith(CuentaTraerComparator<Any?>()).firstOrNull()?.key
            (Perfiles.lista.firstOrNull { it.id == Perfiles.actual?.id } ?: Perfiles.lista.firstOrNull { it.id == reciente })
                ?.let { CuentaTraerPerfil(it) }
        }
        Traslado.alAcabar()
        "Cuenta conectada: tus datos, aquí."
    }

    /** Sale de la cuenta; con [subir], lo pendiente sube antes. El plan se va con ella. */
    suspend fun salir(subir: Boolean) {
        val c = guardada() ?: return
        if (subir) Sincro.subirAntesDeSalir(AlSalir.ESPERA)
        Sincro.parar()
        CuentaSalir(c)
        Planes.olvidar()
        caducada = false
        version++
    }
}
