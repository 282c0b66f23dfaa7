package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.ui.Traducir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Traslado {

    // Pregunta pendiente de qué traer a una cuenta vacía. Se guarda en disco
    // para sobrevivir a cerrar la app a mitad.
    const val FICHERO = "traslado"

    // Lista de copias de lo que había aquí antes de entrar en una cuenta.
    private const val COPIAS = "copias_antes_de_cuenta"

    class Pregunta(val servidor: String, val usuario: String, val partes: List<String>)

    var pregunta by mutableStateOf<Pregunta?>(null)
        private set

    // Tablas que se avisan como llegadas al acabar el traslado.
    private val TABLAS = setOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    // Se pone a cierto al acabar un traslado.
    @Volatile var recienCambiada = false
    @Volatile var abierta = false

    // Lo leído de este dispositivo: los ficheros tal cual, su forma para las
    // reglas del traslado y los pid de sus perfiles.
    class Foto(
        val ficheros: Map<String, JSONObject>,
        val local: LoDeAqui,
        val pids: List<String>,
    )

    private fun borrarCopiasDeAntes() {
        val nombres = Datos.leerSiSePuede(COPIAS) ?: return
        (nombres.optJSONArray("lista") ?: JSONArray())
            .let { lista -> (0 until lista.length()).mapNotNull { lista.optString(it).takeIf(String::isNotEmpty) } }
            .filter { it.startsWith("copia_antes_de_cuenta_") }
            .forEach { Datos.borrar(it) }
        /**
         * An empty object leaves the list file in place.
         */
        if (nombres.length() > 0 || (nombres.optJSONArray("lista") ?: JSONArray()).length() > 0) {
            Datos.borrar(COPIAS)
            Log.i("PlayerStream", "Traslado: las copias de antes (${(nombres.optJSONArray("lista") ?: JSONArray()).length()}), fuera")
        }
    }

    // Nombres que lleva el perfil de fábrica, también en el idioma actual.
    private fun deFabrica(): Set<String> =
        setOf("Principal", "Main", Traducir.t("Principal"))

    fun cargar() {
        val obj = Datos.leer(FICHERO)
        pregunta = if (obj.has("usuario")) Pregunta(
            servidor = obj.optString("servidor"),
            usuario = obj.optString("usuario"),
            partes = (obj.optJSONArray("partes") ?: JSONArray()).let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it in ReglasTraslado.ORDEN }
            },
        ) else null
        borrarCopiasDeAntes()
    }

    fun esperando(obj: JSONObject): Boolean =
        pregunta?.let { p -> esDe(p, obj) } == true

    // Si la pregunta es de la cuenta dada.
    private fun esDe(pregunta: Pregunta, obj: JSONObject): Boolean =
        pregunta.servidor == obj.optString("servidor") && pregunta.usuario.equals(obj.optString("usuario"), ignoreCase = true)

    // Un fichero de este dispositivo que hace falta para el traslado.
    private fun leerObligatorio(clave: String): JSONObject =
        Datos.leerSiSePuede(clave) ?: throw FalloCuenta("Ahora mismo no se pueden leer los datos de este dispositivo. Prueba otra vez en un momento.")

    private fun mapa(obj: JSONObject?): Map<String, Any?> =
        (aKotlin(obj) as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
    @Suppress("UNCHECKED_CAST")
    private fun listaDeMapas(array: JSONArray?): List<Map<String, Any?>> =
        (aKotlin(array) as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

    // Fotografía de este dispositivo en la forma que usan las reglas del
    // traslado. Si un fichero no se puede leer, falla entera.
    @Suppress("UNCHECKED_CAST")
    fun leerLocal(): Foto {
        val ficheros = mutableMapOf<String, JSONObject>()
        ficheros["perfiles"] = leerObligatorio("perfiles")
        val perfiles = listaDeMapas(ficheros["perfiles"]?.optJSONArray("perfiles"))
        // Only ids of 1 to 64 letters, digits, "_" or "-" are kept, because each pid becomes part
        // of a file key such as "progreso_<pid>". A profile with any other id is skipped, and none
        // of its files are read.
        val pids = perfiles.mapNotNull { it["id"]?.toString()?.takeIf { id -> id.matches(Regex("[A-Za-z0-9_-]{1,64}")) } }
        // Every file is read before the Foto is built. The first one that can't be read throws
        // FalloCuenta, so a partial Foto is never returned.
        listOf("comunes", "addons", "perfiles_borrados", "lapidas", "traidos").forEach { ficheros[it] = leerObligatorio(it) }
        // Four files are read per profile. With 2 profiles that is 1 + 5 + 8 = 14 files in all.
        pids.forEach { pid -> listOf("progreso_", "biblioteca_", "ajustes_", "posicion_").forEach { ficheros["$it$pid"] = leerObligatorio("$it$pid") } }
        return Foto(
            ficheros = ficheros,
            local = LoDeAqui(
                perfiles = perfiles,
                progreso = pids.associateWith { mapa(ficheros["progreso_$it"]) },
                guardados = pids.associateWith { listaDeMapas(ficheros["biblioteca_$it"]?.optJSONArray("guardados")) },
                ajustes = pids.associateWith { mapa(ficheros["ajustes_$it"]) },
                comunes = mapa(ficheros["comunes"]),
                addons = (aKotlin(ficheros["addons"]?.optJSONArray("addons")) as? List<Map<String, Any?>>).orEmpty(),
                actual = Perfiles.deEsteAparato,
            ),
            pids = pids,
        )
    }

    fun partes(foto: Foto): List<String> =
        ReglasTraslado.partesConAlgo(foto.local, deFabrica(), Sincro.DE_LA_CUENTA, Sincro.DE_PERFIL)

    // Mira si la cuenta está vacía. Los ajustes secretos se leen con
    // `leerSecreto` y las preferencias cifradas de perfil se descifran con
    // `clave`; lo que no se pueda leer cuenta como "?".
    fun cuentaVacia(
        tablas: Map<String, Map<String, Any?>>,
        ajustes: Map<String, Any?>,
        clave: String?,
        secretos: Set<String>,
        leerSecreto: (String) -> Any?,
    ): Boolean {
        val vista = HashMap<String, Map<String, Any?>>()
        for (tabla in listOf("perfiles", "progreso", "guardados")) vista[tabla] = tablas[tabla] ?: emptyMap()
        vista["ajustes"] = ajustes.mapValues { (nombre, valor) ->
            if (valor == null || valor == JSONObject.NULL) null
            else if (nombre in secretos) leerSecreto(nombre)?.let { aKotlin(it) } ?: "?"
            else aKotlin(valor)
        }
        vista["preferencias"] = (tablas["preferencias"] ?: emptyMap()).mapValues { (nombre, guardado) ->
            val valor = if (guardado is JSONObject && guardado.has("valor")) guardado.opt("valor") else guardado
            if (valor == null || valor == JSONObject.NULL) null
            else if (nombre.substringAfter('|', nombre) in Sincro.SECRETOS_DE_PERFIL && valor is String && valor.startsWith("c1:"))
                // With no key or a failed decryption, "?" is stored instead of null, so the entry
                // is not seen as empty.
                clave?.let { Cuenta.descifrar(it, valor) }?.let { aKotlin(it) } ?: "?"
            else aKotlin(valor)
        }
        return ReglasTraslado.cuentaVacia(vista, Sincro.DE_LA_CUENTA, Sincro.SECRETOS_DE_PERFIL)
    }

    fun preguntar(obj: JSONObject, partes: List<String>) {
        // The question is written to disk before it is set in memory, so cargar can restore it if
        // the app closes before an answer.
        Datos.guardarYa(
            FICHERO,
            JSONObject().put("servidor", obj.optString("servidor"))
                .put("usuario", obj.optString("usuario")).put("partes", JSONArray(partes)),
            true,
        )
        pregunta = Pregunta(obj.optString("servidor"), obj.optString("usuario"), partes)
        Log.i("PlayerStream", "Traslado: la cuenta está vacía; se pregunta qué traer (${partes.joinToString(", ")})")
    }

    // Trae de aquí a la cuenta las partes elegidas que estaban en la pregunta.
    // Devuelve el mensaje y si es un fallo.
    suspend fun responder(elegidas: Set<String>) = withContext(Dispatchers.IO) {
        val p = pregunta ?: return@withContext "" to false
        val guardada = Cuenta.guardada()
        // If the saved account is gone or belongs to someone else, the question is dropped. The
        // result is then an empty message that is not marked as a failure.
        if (guardada == null || !esDe(p, guardada)) {
            olvidar()
            return@withContext "" to false
        }
        try {
            // Only parts that were offered in the question are brought over, whatever the caller
            // chose.
            val texto = Cuenta.traer(guardada, elegidas.filter { it in p.partes }.toSet())
            Sincro.yaMismo()
            texto to false
        } catch (e: Exception) {
            (e.message ?: "No se ha podido traer.") to true
        }
    }

    // Deja este dispositivo como la cuenta, más las partes elegidas de aquí.
    suspend fun dejar(foto: Foto, partes: Set<String>, cuenta: String?) {
        val resultado = ReglasTraslado.quedarse(
            foto.local, partes, cuenta, Traducir.t("Principal"),
            Sincro.DE_LA_CUENTA, Sincro.DE_PERFIL,
        )
        Datos.guardarYa("perfiles", JSONObject().put("perfiles", aJson(resultado.perfiles)), true)
        // Se recorren los pid de antes y los que quedan; lo que quede vacío
        // se borra.
        val sobrantes = LinkedHashSet(foto.pids)
        sobrantes.addAll(resultado.perfiles.mapNotNull { it["id"]?.toString() })
        sobrantes.addAll(resultado.progreso.keys)
        sobrantes.addAll(resultado.guardados.keys)
        sobrantes.addAll(resultado.ajustes.keys)
        for (pid in sobrantes) {
            val prog = resultado.progreso[pid]
            if (!prog.isNullOrEmpty()) Datos.guardarYa("progreso_$pid", aJson(prog) as JSONObject, true)
            else { Datos.borrar("progreso_$pid"); Datos.borrar("posicion_$pid"); Datos.borrar("refs_puestas_$pid") }
            val biblio = resultado.guardados[pid]
            if (!biblio.isNullOrEmpty()) Datos.guardarYa("biblioteca_$pid", JSONObject().put("guardados", aJson(biblio)), true)
            else Datos.borrar("biblioteca_$pid")
            val ajustes = resultado.ajustes[pid]
            if (!ajustes.isNullOrEmpty()) Datos.guardarYa("ajustes_$pid", aJson(ajustes) as JSONObject, true)
            else Datos.borrar("ajustes_$pid")
        }
        Datos.guardarYa("comunes", aJson(resultado.comunes) as JSONObject, true)
        Datos.guardarYa("addons", JSONObject().put("addons", aJson(resultado.addons)), true)
        listOf("perfiles_borrados", "lapidas", "traidos").forEach { Datos.borrar(it) }
        Log.i("PlayerStream", "Traslado: este dispositivo, como la cuenta" + if (partes.isEmpty()) "" else " (y lo elegido de aquí: ${partes.sorted().joinToString(", ")})")
        withContext(Dispatchers.Main) {
            resultado.actual?.let { Aparato.poner("perfil", it) }
            Comunes.cargar()
            Perfiles.cargar(false)
            // El perfil que quedó elegido, o si no el actual.
            val elegido = resultado.actual ?: Perfiles.actual?.id
            // A profile is entered only if its id is in the reloaded list.
            Perfiles.lista.find { it.id == elegido }?.let { Perfiles.entrar(it) }
            Addons.cargar()
        }
    }

    suspend fun alAcabar() = withContext(Dispatchers.Main) {
        // Profiles are reloaded only when none are loaded.
        if (Perfiles.lista.isEmpty()) { Perfiles.cargar() }
        // This is set before the listener is told, so the flag is already true when it runs.
        recienCambiada = true
        Sincro.alLlegar?.invoke(TABLAS)
    }

    // Qué hacer al entrar en la cuenta, según lo guardado de la sincronización.
    fun alEntrar(obj: JSONObject): ReglasTraslado.AlEntrar =
        ReglasTraslado.queEs(
            Datos.leerSiSePuede("sincro")?.let(::mapa),
            obj.optString("servidor"), obj.optString("usuario"),
        )

    fun olvidar() {
        Datos.borrar(FICHERO)
        pregunta = null
    }
}
