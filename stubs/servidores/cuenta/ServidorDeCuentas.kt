// Stand-in for the account server, the one whose address a user types on the welcome screen («Conectar una
// cuenta»; the app's own one is a hidden literal). A sign-in service, so a plain stand-in of the paths that
// datos/Cuenta.kt, Sincro and Planes call: link codes (POST /vincular, GET /vincular/<id>, POST /vincular/aprobar),
// each account's rows by revision (GET /datos?desde=N, POST /datos), the plan (GET /plan, with no signed plan) and
// POST /salir. The accounts start from cuentas.json beside this file and live in memory.
package servidores.cuenta

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom

/** Una cuenta: su usuario, sus sesiones abiertas y sus filas [tabla, id, valor, hora] por «tabla|id», cada una con su revisión. */
private class CuentaGuardada(val usuario: String, val sesiones: MutableSet<String>) {
    val filas = LinkedHashMap<String, Pair<JSONArray, Int>>()
    var revision = 0

    fun poner(fila: JSONArray) {
        revision++
        filas["${fila.optString(0)}|${fila.optString(1)}"] = fila to revision
    }
}

/** Un código que pide un aparato para entrar; [respuesta] es la sesión que se le da al aprobarlo. */
private class Vinculo(val codigo: String, val hasta: Long) {
    var respuesta: JSONObject? = null
}

class ServidorDeCuentas(datos: File) {
    private val cuentas = ArrayList<CuentaGuardada>()
    private val vinculos = HashMap<String, Vinculo>()
    private val azar = SecureRandom()

    init {
        val todas = JSONObject(datos.readText()).getJSONArray("cuentas")
        for (i in 0 until todas.length()) {
            val c = todas.getJSONObject(i)
            val sesiones = c.getJSONArray("sesiones").let { s -> (0 until s.length()).mapTo(HashSet()) { s.getString(it) } }
            val cuenta = CuentaGuardada(c.getString("usuario"), sesiones)
            val filas = c.getJSONArray("filas")
            for (j in 0 until filas.length()) cuenta.poner(filas.getJSONArray(j))
            cuentas += cuenta
        }
    }

    /** Escucha en 127.0.0.1:[puerto] (0: uno libre); un hilo atiende las peticiones de una en una. */
    fun arrancar(puerto: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
        createContext("/") { contestar(it) }
        start()
    }

    private fun contestar(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val cuerpo = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else null
        val sesion = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val cuenta = cuentas.firstOrNull { sesion in it.sesiones }
        val (codigo, respuesta) = when {
            ruta == "/vincular" && cuerpo != null -> 200 to pedirVinculo()
            ruta == "/vincular/aprobar" && cuerpo != null -> aprobar(cuenta, cuerpo)
            ruta.startsWith("/vincular/") -> mirar(ruta.substringAfter("/vincular/"))
            cuenta == null -> 401 to fallo("La sesión no vale: vuelve a entrar.")
            ruta == "/datos" && cuerpo != null -> 200 to subir(cuenta, cuerpo)
            ruta == "/datos" -> 200 to bajar(cuenta, ex.requestURI.query.orEmpty().substringAfter("desde=").toIntOrNull() ?: 0)
            ruta == "/plan" -> 200 to JSONObject()
            ruta == "/salir" && cuerpo != null -> { cuenta.sesiones.remove(sesion); 200 to JSONObject() }
            else -> 404 to fallo("No existe $ruta.")
        }
        println("cuentas: ${ex.requestMethod} ${ex.requestURI} -> $codigo")
        val bytes = respuesta.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fallo(texto: String) = JSONObject().put("error", texto)

    private fun azar(letras: String, cuantas: Int) = String(CharArray(cuantas) { letras[azar.nextInt(letras.length)] })

    /** Un código nuevo de seis letras, que vale [DURA] s, y el id con que el aparato pregunta por él. */
    private fun pedirVinculo(): JSONObject {
        val id = azar("0123456789abcdef", 16)
        val codigo = azar("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6)
        vinculos[id] = Vinculo(codigo, System.currentTimeMillis() + DURA * 1000L)
        println("cuentas: código para vincular $codigo (se aprueba con POST /vincular/aprobar y la sesión de la cuenta)")
        return JSONObject().put("codigo", codigo).put("dura", DURA).put("id", id)
    }

    /** Sin aprobar, nada; aprobado, la sesión nueva (una sola vez); caducado o desconocido, 404. */
    private fun mirar(id: String): Pair<Int, JSONObject> {
        val vinculo = vinculos[id]?.takeIf { it.hasta > System.currentTimeMillis() } ?: return 404 to fallo("Ese código ya no vale.")
        val respuesta = vinculo.respuesta ?: return 200 to JSONObject()
        vinculos.remove(id)
        return 200 to respuesta
    }

    /** Una sesión de la cuenta aprueba el código: el aparato que lo pidió entra en ella, con la llave envuelta si llega. */
    private fun aprobar(cuenta: CuentaGuardada?, cuerpo: JSONObject): Pair<Int, JSONObject> {
        if (cuenta == null) return 401 to fallo("La sesión no vale: vuelve a entrar.")
        val codigo = cuerpo.optString("codigo").trim().uppercase()
        val vinculo = vinculos.values.firstOrNull { it.codigo == codigo && it.hasta > System.currentTimeMillis() }
            ?: return 404 to fallo("No hay ningún código $codigo por aprobar.")
        val sesion = azar("0123456789abcdef", 32)
        cuenta.sesiones += sesion
        vinculo.respuesta = JSONObject().put("token", sesion).put("usuario", cuenta.usuario)
            .apply { cuerpo.optJSONObject("llave_envuelta")?.let { put("llave_envuelta", it) } }
        return 200 to JSONObject()
    }

    /** Las filas llegadas después de la revisión [desde], en orden, y la última revisión. */
    private fun bajar(cuenta: CuentaGuardada, desde: Int): JSONObject {
        val nuevas = cuenta.filas.values.filter { it.second > desde }.sortedBy { it.second }.map { it.first }
        return JSONObject().put("entradas", JSONArray(nuevas)).put("hasta", cuenta.revision).put("mas", false)
    }

    /** Cada fila que llega se guarda con una revisión nueva, salvo si la de aquí es de una hora posterior: esa se rechaza. */
    private fun subir(cuenta: CuentaGuardada, cuerpo: JSONObject): JSONObject {
        val rechazadas = JSONArray()
        val entradas = cuerpo.optJSONArray("entradas") ?: JSONArray()
        for (i in 0 until entradas.length()) {
            val fila = entradas.getJSONArray(i)
            val previa = cuenta.filas["${fila.optString(0)}|${fila.optString(1)}"]?.first
            if (previa != null && previa.optLong(3) > fila.optLong(3)) {
                rechazadas.put(JSONArray().put(fila.optString(0)).put(fila.optString(1)))
                continue
            }
            cuenta.poner(fila)
            println("cuentas: ${cuenta.usuario}, revisión ${cuenta.revision}: ${fila.optString(0)} ${fila.optString(1)} ${fila.opt(2).toString().take(160)}")
        }
        return JSONObject().put("rechazadas", rechazadas).put("hasta", cuenta.revision)
    }

    companion object {
        /** Lo que vale un código para vincular, en segundos. */
        const val DURA = 300

        /** `ServidorDeCuentas [datos.json] [puerto]`: sirve hasta que se para el proceso. */
        @JvmStatic fun main(args: Array<String>) {
            val servidor = ServidorDeCuentas(File(args.getOrElse(0) { "stubs/servidores/cuenta/cuentas.json" }))
                .arrancar(args.getOrNull(1)?.toInt() ?: 0)
            println("servidor de cuentas: http://127.0.0.1:${servidor.address.port}")
        }
    }
}
