package com.zaldetec.nativa.datos

import android.util.Base64
import com.zaldetec.nativa.addons.Addons
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincro — sincroniza los perfiles, el progreso, los guardados, los ajustes y las preferencias
 * con el servidor.
 */
object Sincro {
    internal val TABLAS = listOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    /** Recibe los avisos que hay que mostrar al usuario. */
    @Volatile var avisar: ((String) -> Unit)? = null

    /** Lee un fichero una sola vez: guarda el cuerpo en [perfiles], una copia intacta en [quot]
     * y apunta en [guardarPerfiles] los que no existían. */
    private fun aplicarArchivo(
        perfiles: HashMap<String, JSONObject>, guardarPerfiles: HashSet<String>,
        quot: HashMap<String, JSONObject>, idOrigen: String
    ): JSONObject {
        // The first read of an id stores a deep copy in quot, made by a round trip through text,
        // so later edits to the cached body never reach quot. A missing file gives an empty
        // object, and its id is added to guardarPerfiles.
        return perfiles[idOrigen] ?: (Datos.leerSiSePuede(idOrigen) ?: JSONObject().also {
            guardarPerfiles.add(idOrigen)
        }).also { cuerpo -> quot[idOrigen] = JSONObject(cuerpo.toString()); perfiles[idOrigen] = cuerpo }
    }

    /** Avisa de que la lista no cabe, una sola vez para cada contenido distinto. */
    private val avisoGrande = AddonsCifrados.UnaVez()
    private val avisoGrandeDePerfil = AddonsCifrados.UnaVez()

    internal fun avisarGrande(texto: String) {
        // The fingerprint is the length plus the hash, so the same list warns only once and an
        // edited list can warn again. The two warnings keep separate trackers, so one never
        // silences the other.
        val huella = "${texto.length}:${texto.hashCode()}"
        if (avisoGrande.toca(huella))
            avisar?.invoke("Tu lista de addons es demasiado grande para tu cuenta: se queda solo en este dispositivo.")
    }

    internal fun avisarGrandeDePerfil(texto: String) {
        val huella = "${texto.length}:${texto.hashCode()}"
        if (avisoGrandeDePerfil.toca(huella))
            avisar?.invoke("La lista de addons de este perfil es demasiado grande para tu cuenta: se queda solo en este dispositivo.")
    }


    /** Forma canónica: claves en orden alfabético, separadores sin espacios
     * y los números enteros sin decimales. */
    internal fun canon(o: Any?): String = when (o) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> {
            // Sorting the keys makes the output independent of insertion order: {"b":1,"a":2.0}
            // gives {a:2,b:1}.
            o.keys().asSequence().sorted().joinToString(",", "{", "}") {
                "$it:${canon(o.opt(it))}"
            }
        }
        is JSONArray -> (0 until o.length()).joinToString(",", "[", "]") { canon(o.opt(it)) }
        is Map<*, *> -> canon(aJson(o))
        is List<*> -> canon(aJson(o))
        is Number -> {
            val d = o.toDouble()
            // Whole numbers lose their decimals, so 2.0 and 2 both give "2" while 2.5 stays "2.5".
            // Infinity is excluded because floor leaves it unchanged. NaN fails the equality test
            // and prints as "NaN".
            if (d == Math.floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString()
        }
        else -> o.toString()
    }

    /** Lo mismo que [canon], pero sin la clave "v" del objeto. */
    internal fun canonSinV(o: Any?): String = when (o) {
        is JSONObject -> if (o.has("v")) {
            // Only the top-level "v" is dropped; nested values still go through canon with every
            // key.
            o.keys().asSequence().filter { it != "v" }.sorted().joinToString(",", "{", "}") {
                "$it:${canon(o.opt(it))}"
            }
        } else canon(o)
        else -> canon(o)
    }

    /** Cifra el valor con AES-CTR y lo firma con HMAC-SHA256; las dos claves salen de la llave con SHA-256. */
    internal fun cifrar(llave: String, valor: Any?): String {
        val k = Base64.decode(llave, Base64.DEFAULT)
        // Separate labels derive distinct keys for encryption and for the MAC from the same
        // account key.
        val claveCif = sha256(k, "cifrar".toByteArray(Charsets.UTF_8))
        val claveMac = sha256(k, "firmar".toByteArray(Charsets.UTF_8))
        // Each call draws a fresh random 16-byte nonce, so CTR never reuses a keystream under the
        // same key.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Los textos van con comillas y escapes (quote), el resto tal cual en JSON.
        val texto = when (valor) {
            null -> "null"
            is String -> JSONObject.quote(valor)
            else -> valor.toString()
        }
        val bruto = texto.toByteArray(Charsets.UTF_8)
        val cif = Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(claveCif, "AES"), IvParameterSpec(nonce))
        }.doFinal(bruto)
        val tag = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(claveMac, "HmacSHA256"))
        }.doFinal(nonce + cif)
        // Layout is "c1:" + Base64(nonce 16 | ciphertext | tag 32). For "ab", the quoted text is 4
        // bytes, the blob is 52 bytes, and the result is "c1:" plus 72 characters.
        return "c1:" + Base64.encodeToString(nonce + cif + tag, Base64.NO_WRAP)
    }

    /** Abre la lista de addons cifrada de los ajustes guardados; null si no la hay. */
    private fun cifradaDe(guardado: JSONObject, llaveCuenta: String): List<JSONObject>? {
        val cifrado = guardado.optJSONObject("ajustes")
            ?.optJSONObject("addons_cifrados")?.opt("valor") as? String ?: return null
        return listaDe(Cuenta.abrir(llaveCuenta, cifrado) as? JSONArray)
    }

    /** La clave de un addon: su URL normalizada. */
    internal fun claveAddon(a: JSONObject): String {
        return Addons.normalizar(a.optString("url"))
    }

    private fun conLoDeAhora(servidor: JSONObject, local: JSONObject, cuenta: JSONObject): JSONObject {
        // Values are compared as canonical text, so 1 versus 1.0 or reordered keys count as
        // unchanged.
        val servidorTexto = conLoDeAhoraTextos(servidor)
        val localTexto = conLoDeAhoraTextos(local)
        val cuentaTexto = conLoDeAhoraTextos(cuenta)
        // Se elige clave por clave: 'm' toma el valor de local; si no, el de cuenta.
        val reparto = TresVias.elegir(servidorTexto, localTexto, cuentaTexto)
        return JSONObject().apply {
            // Only keys returned by elegir appear in the result.
            for ((k, lado) in reparto) put(k, if (lado == 'm') local.opt(k) else cuenta.opt(k))
        }
    }

    private fun conLoDeAhoraTextos(mapa: JSONObject): Map<String, String> =
        mapa.keys().asSequence().associateWith { canon(mapa.opt(it)) }

    /** Si lo guardado trae "v" y lo que se manda es un objeto: se le pone ese "v" cuando apunta
     * al mismo enlace que su "ref", y se le quita cuando no. */
    private fun conMiEnlace(tuGuardado: JSONObject?, yoMando: Any?): Any? {
        val miEnlace = tuGuardado?.optJSONObject("v") ?: return yoMando
        if (yoMando !is JSONObject) return yoMando
        return if (mismoEnlace(miEnlace, yoMando.optJSONObject("ref")))
            // A copy is edited so the caller's object is never mutated.
            JSONObject(yoMando.toString()).put("v", miEnlace)
        else JSONObject(yoMando.toString()).apply { remove("v") }
    }

    /** El campo "cuando" del cuerpo, o 0 si no es un objeto. */
    internal fun cuandoDe(cuerpo: Any?): Long = (cuerpo as? JSONObject)?.optLong("cuando") ?: 0L

    /** La lista de addons sin cifrar de los ajustes guardados. */
    private fun deAntesDe(guardado: JSONObject): List<JSONObject> =
        listaDe(guardado.optJSONObject("ajustes")?.optJSONObject("addons")
            ?.optJSONArray("valor"))

    /** Las filas de la tabla [offsetPerfil] de la copia cuyo id empieza por "[llaveCuenta]|",
     * como pares id sin ese prefijo → valor. */
    private fun deLaCopiaSuyas(copia: JSONObject, offsetPerfil: String, llaveCuenta: String): List<Pair<String, Any?>> {
        val suyas = deLaCopiaTabla(copia, offsetPerfil)
        return suyas.keys().asSequence().filter { it.startsWith("$llaveCuenta|") }.map {
            // For example, "abc|p1" becomes "p1"; rows of other accounts are skipped.
            val id = it.removePrefix("$llaveCuenta|")
            id to suyas.opt(it)
        }.toList()
    }

    private fun deLaCopiaTabla(copia: JSONObject, offsetPerfil: String): JSONObject =
        copia.optJSONObject(offsetPerfil) ?: JSONObject()

    /** El estado guardado de sincro sirve solo si es de este servidor y de este usuario. */
    internal fun estadoGuardado(sincro: JSONObject, guardado: JSONObject? = null): JSONObject {
        val g = guardado ?: Datos.leer("sincro")
        // A server or user mismatch discards the stored state and restarts from rev 0 with an
        // empty copy.
        return if (g.optString("servidor") == sincro.optString("servidor") &&
            g.optString("usuario") == sincro.optString("usuario")) {
            if (!g.has("copia")) g.put("copia", JSONObject())
            g
        } else JSONObject().put("rev", 0).put("copia", JSONObject())
            .put("servidor", sincro.optString("servidor")).put("usuario", sincro.optString("usuario"))
    }

    /** El fichero local de una fila sale de la tabla y de la parte del id antes de '|'. */
    internal fun ficheroDe(tabla: String, id: String): String = when (tabla) {
        "progreso" -> "progreso_" + id.substringBefore('|')
        "guardados" -> "biblioteca_" + id.substringBefore('|')
        "preferencias" -> "ajustes_" + id.substringBefore('|')
        "ajustes" -> if (id == "addons_cifrados") "addons" else "comunes"
        else -> "perfiles"
    }

    /** El servidor empezó una época nueva: se aparta la copia anterior en "copia_horas" (si no estaba ya),
     * se vacían las tablas de la copia y se pide una sincronización entera desde rev 0. */
    private fun empezarDeCero(epoca: String) {
        val e = Datos.leer("sincro")
        // A backup made by an earlier reset is kept, and repeated resets never overwrite it.
        if (!e.has("copia_horas")) e.put("copia_horas", e.optJSONObject("copia") ?: JSONObject())
        e.put("copia", JSONObject().also { c -> TABLAS.forEach { c.put(it, JSONObject()) } })
        e.put("rev", 0).put("epoca", epoca).put("entera", true)
        Datos.guardarYa("sincro", e, true)
        Log.w("PlayerStream", "Sincro: el servidor se cayó sin cerrar bien (época nueva): sincronización entera otra vez")
    }
}
