package com.zaldetec.nativa.datos

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.zaldetec.nativa.ui.App

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * El plan de la cuenta — lo que decide qué puede hacerse en la app.
 */
object Planes {

    /** Lo que se avisa cuando el plan queda en pausa por el reloj. */
    const val RELOJ = "Comprueba la fecha y la hora del dispositivo y conéctate a internet."

    @Volatile var deUnaPrueba: String? = null
    private var resolver: ContentResolver? = null

    private val llaves: List<String> by lazy {
        listOf("bb714bb3796a2e90f70eb7b7a231a996ac474244996830fda29aaf66e240d9b3") + emptyList<String>()
    }

    /** Lee el plan firmado guardado; la última comprobación queda en memoria para no repetirla. */
    private fun firmado(json: JSONObject, cuentaId: Long?): PlanFirmado? {
        val datos = json.optString("datos")
        val firma = json.optString("firma")
        val huella = "${cuentaId}|$firma|$datos"
        // The result is remembered even when it is null, so a bad signature is not checked again
        // until the account id, signature or data change.
        comprobado?.let { if (it.first == huella) return it.second }
        val elPlan = FirmaPlan.leer(datos, firma, llaves, cuentaId).also {
            if (it == null) Log.w("PlayerStream", "Plan: el guardado no tiene una firma buena de esta cuenta: no vale")
        }
        comprobado = huella to elPlan
        return elPlan
    }
    @Volatile private var comprobado: Pair<String, PlanFirmado?>? = null

    private fun arranque(): Long = try {
        // Gives -1 if iniciar has not been called, the setting is missing or reading it fails.
        resolver?.let { Settings.Global.getInt(it, Settings.Global.BOOT_COUNT, -1).toLong() } ?: -1
    } catch (e: Exception) {
        -1
    }

    /** Lo que cuenta para saber si lo guardado ha cambiado. */
    private fun clave(json: JSONObject) = listOf(
        json.optJSONObject("firmado")?.let { FirmaPlan.leer(it.optString("datos"), it.optString("firma"), llaves, null) }
            ?.copy(emitido = 0),
        json.optBoolean("de_antes"), json.optBoolean("tienda"), json.optBoolean("prueba_cancelada"),
    ).joinToString("|")
    /**
     * The server must match exactly; the user is compared ignoring case.
     */
    private fun deEsta(json: JSONObject, otra: JSONObject) =
        json.optString("servidor") == otra.optString("servidor") &&
            json.optString("usuario").equals(otra.optString("usuario"), ignoreCase = true)
    private fun enOrden() = Perfiles.lista.map { it.id to it.orden.toLong() }
    /**
     * The input is in seconds; Date takes milliseconds.
     */
    private fun fecha(segundos: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(segundos * 1000))
    /**
     * The first read is kept in cargado. alLlegar replaces it and olvidar clears it.
     */
    private fun guardado(): JSONObject = cargado ?: Datos.leer("plan").also { cargado = it }
    /**
     * A missing id, a JSON null, 0 or a negative value all count as no id.
     */
    private fun idDe(json: JSONObject): Long? = if (json.has("id") && !json.isNull("id") && json.optLong("id") > 0) json.optLong("id") else null

    /** El reloj de confianza guardado, leído de disco una sola vez. */
    @Volatile private var reloj: Reloj? = null
    @Volatile private var relojLeido = false
    @Volatile private var relojEnDisco = 0L

    /**
     * Disk is read only once. After that the in-memory value is returned even when it is null, and
     * a missing arranque reads as -1.
     */
    private fun relojGuardado(): Reloj? {
        if (!relojLeido) {
            val json = Datos.leer("reloj_plan")
            reloj = if (json.has("confianza")) Reloj(
                confianza = json.optLong("confianza"), uso = json.optLong("uso"),
                arranque = json.optLong("arranque", -1),
            ) else null
            relojLeido = true
        }
        return reloj
    }

    fun confianza(): Long = RelojDeConfianza.ahora(relojGuardado(), SystemClock.elapsedRealtime(), arranque())

    /**
     * Pone al día la hora de confianza. En disco se escribe si se pide [forzar], si no había nada
     * guardado o si han pasado más de 55 s desde la última vez.
     */
    fun guardarReloj(elEstimado: Long? = null, forzar: Boolean = false): Any = try {
        val previo = relojGuardado()
        // With neither a saved clock nor an estimate there is nothing to update.
        if (previo != null || elEstimado != null) {
            val neutro = RelojDeConfianza.alDia(
                previo, SystemClock.elapsedRealtime(), arranque(), elEstimado,
            )
            reloj = neutro
            val ahora = SystemClock.elapsedRealtime()
            // Memory is always updated. Disk is written on forzar, on the first save, or after more
            // than 55_000 ms since the last write.
            if (forzar || previo == null || ahora - relojEnDisco > 55_000) {
                Datos.guardarYa("reloj_plan", JSONObject()
                    .put("confianza", neutro.confianza).put("uso", neutro.uso)
                    .put("arranque", neutro.arranque))
                relojEnDisco = ahora
            }
        }
        // Success yields Unit and failure yields the Log.w result, so the return type is Any.
        Unit
    } catch (e: Exception) {
        Log.w("PlayerStream", "Plan: la hora de confianza no se ha guardado: ${e.javaClass.simpleName}")
    }

    /** Los límites ya calculados: valen 30 s mientras no cambie la versión. */
    @Volatile private var hecho: Triple<Long, Int, Limites>? = null
    @Volatile private var cargado: JSONObject? = null
    @Volatile private var guardadoEnDisco = 0L

    @Volatile private var ultimoPlan: String? = null

    enum class Que {
        PERFIL,
        CREAR_PERFIL,
        CREADOR,
        CREADO,
        FAVORITOS,
        MIS_LISTAS,
        AVISOS,
        ARCHIVO,
        VISTA_PREVIA,
        DEPORTES,
        SERVER,
        VENTANA_FLOTANTE,
    }

    /** Los límites con los que se trabaja ahora. */
    fun ahora(): Limites {
        // The cache is dropped when either counter changes. For example, Cuenta.version 3 and
        // version 7 give 300_007.
        val laVersion = Cuenta.version * 100_000 + version
        // A test plan overrides everything and neither reads nor fills the cache.
        deUnaPrueba?.let { plan -> return if (plan == ReglasPlan.SIN_CUENTA.plan) ReglasPlan.SIN_CUENTA else ReglasPlan.deUnPlan(plan) }
        val ahoraMillis = System.currentTimeMillis()
        // A cached result is reused for 30_000 ms, and only while laVersion is unchanged.
        hecho?.let { (hasta, versiones, enCache) -> if (versiones == laVersion && ahoraMillis < hasta) return enCache }
        val livePlus = Cuenta.guardada()
        val calculado = if (livePlus == null) ReglasPlan.SIN_CUENTA else {
            val sabido = sabido()
            val sinSaberDesde = if (sabido != null) null else {
                val g = guardado()
                // The earlier start is reused only if the saved data is of this account and is
                // greater than 0.
                val previo = if (deEsta(g, livePlus)) g.optLong("sin_saber_desde").takeIf { it > 0 } else null
                // El inicio del plazo sin saber el plan se guarda una sola vez por cuenta (sin_saber_desde).
                previo ?: ahoraMillis.also {
                    // This write replaces the whole saved plan with only the account and
                    // sin_saber_desde. It runs only when sabido() is null, so there is no signed
                    // or de_antes plan of this account to lose.
                    JSONObject().put("servidor", livePlus.optString("servidor")).put("usuario", livePlus.optString("usuario")).put("sin_saber_desde", ahoraMillis)
                        .also { json -> cargado = json; Datos.guardar("plan") { json } }
                }
            }
            ReglasPlan.limites(
                true,
                livePlus.has("confirmar"),
                sabido,
                sinSaberDesde,
                ahoraMillis,
                confianza(),
                Cuenta.esPlayerStream(livePlus.optString("servidor")),
            )
        }
        hecho = Triple(ahoraMillis + 30_000, laVersion, calculado)
        // The log line is written only when the plan name changes, not on every recomputation.
        if (calculado.plan != ultimoPlan) {
            ultimoPlan = calculado.plan
            Log.i("PlayerStream", "Plan: ${calculado.plan} (perfiles ${calculado.perfiles ?: "sin límite"}, creador ${calculado.creador}, extras de TV ${calculado.tvExtras}, favoritos de TV ${calculado.favoritosTv}, Server ${calculado.server}, ventana flotante ${calculado.ventanaFlotante})")
        }
        return calculado
    }

    fun alDiaConElTiempo(): Unit {
        val viejo = hecho?.third?.plan
        hecho = null
        // Bumps version only when the recomputed plan name differs, e.g. a trial ending or the
        // clock pausing the plan. Nothing is bumped if there was no cached result.
        if (viejo != null && ahora().plan != viejo) version++
    }

    /** Pregunta al servidor de la cuenta por su plan y lo guarda si vale (ver [alLlegar]). */
    suspend fun alDia() {
        val cuenta = Cuenta.guardada() ?: return
        if (cuenta.has("confirmar")) return
        val respuesta = try {
            Cuenta.pedir(cuenta.optString("servidor"), "/plan", token = cuenta.optString("token"))
        } catch (e: FalloCuenta) {
            Log.i("PlayerStream", "Plan: el servidor no contesta (${e.message}); sigue lo guardado")
            return
        }
        alLlegar(respuesta, cuenta)
    }

    /** Lo que llega del servidor con la cuenta: se guarda el plan (firmado o de antes) si vale. */
    fun alLlegar(respuesta: JSONObject, cuenta: JSONObject) {
        val servidor = cuenta.optString("servidor")
        val usuario = cuenta.optString("usuario")
        // Without both server and user nothing is saved.
        if (servidor.isEmpty() || usuario.isEmpty()) return
        val g = guardado()
        val mismaCuenta = g.optString("servidor") == servidor && g.optString("usuario").equals(usuario, ignoreCase = true)
        val nuevo = JSONObject().put("servidor", servidor).put("usuario", usuario)
        val llegado = respuesta.optJSONObject("plan_firmado")
        val elPlan: PlanFirmado?
        if (llegado != null) {
            val datos = llegado.optString("datos")
            val firma = llegado.optString("firma")
            var id = idDe(cuenta)
            elPlan = FirmaPlan.leer(datos, firma, llaves, id)
            if (elPlan == null) {
                Log.w("PlayerStream", "Plan: llega un plan firmado que no vale (firma u otra cuenta): se ignora")
                return
            }
            // When the account has no id yet, it is taken from the signed plan and stored in both
            // the account JSON and Cuenta.
            if (id == null) {
                val deLaFirma = elPlan.cuenta
                id = deLaFirma
                cuenta.put("id", deLaFirma)
                Cuenta.ponerId(servidor, usuario, deLaFirma)
            }
            // Un plan guardado más reciente que el que llega manda.
            val previo = g.optJSONObject("firmado")?.takeIf { mismaCuenta }?.let { firmado(it, id) }
            // Only a strictly newer saved plan wins. With an equal emitido the incoming one
            // replaces it.
            if (previo != null && previo.emitido > elPlan.emitido) return
            nuevo.put("firmado", JSONObject().put("datos", datos).put("firma", firma))
                .put("prueba_cancelada", respuesta.optBoolean("prueba_cancelada"))
            // emitido is in seconds; the trusted clock takes milliseconds, e.g. 1_000 s becomes
            // 1_000_000 ms.
            guardarReloj(elPlan.emitido * 1000)
        } else {
            // A response without a signed plan never overwrites a signed plan already saved for
            // the same account.
            if (mismaCuenta && g.has("firmado")) return
            nuevo.put("de_antes", true)
            elPlan = null
        }
        // When the response does not say, tienda is kept from the saved data of the same account.
        if (respuesta.has("tienda")) {
            nuevo.put("tienda", respuesta.optBoolean("tienda"))
        } else if (mismaCuenta && g.has("tienda")) {
            nuevo.put("tienda", g.optBoolean("tienda"))
        }
        val ahoraMillis = System.currentTimeMillis()
        // clave() zeroes emitido, so a re-issued plan that differs only in its issue time does not
        // count as a change.
        val cambia = !mismaCuenta || clave(g) != clave(nuevo)
        cargado = nuevo
        hecho = null
        // Disk is written on a change, or at most once every 600_000 ms (10 min) otherwise. In
        // between, only the in-memory copy in cargado is updated.
        if (cambia || ahoraMillis - guardadoEnDisco > 600_000) {
            Datos.guardarYa("plan", nuevo)
            guardadoEnDisco = ahoraMillis
        }
        if (cambia) {
            Log.i("PlayerStream", "Plan de la cuenta: " + if (elPlan != null) {
                "${elPlan.plan} (firmado)" + if (elPlan.pruebaHasta != null) " (en la prueba)" else ""
            } else {
                "el servidor no lo firma (de antes de Cuentas 2.16)"
            })
            // The UI is told only when the saved plan actually changed.
            version++
        }
    }

    /** Sube cada vez que cambia el plan, para que la interfaz se entere. */
    var version by mutableIntStateOf(0)
        private set

    fun enPausa() = ahora().plan == "reloj"
    fun sinCuenta() = ahora().plan == ReglasPlan.SIN_CUENTA.plan
    fun ventanaFlotante() = ahora().ventanaFlotante
    fun creador() = ahora().creador
    fun server() = ahora().server

    fun tvExtras() = ahora().tvExtras

    fun favoritosTv() = ahora().favoritosTv

    /** ¿La cuenta guardada viene de la tienda? */
    fun tienda(): Boolean {
        val cuenta = Cuenta.guardada() ?: return false
        val g = guardado()
        return deEsta(g, cuenta) && g.optBoolean("tienda")
    }

    fun iniciar(contexto: Context) { resolver = contexto.applicationContext.contentResolver }

    /** Cerrar sesión: el plan se va con ella. */
    fun olvidar() {
        // Both caches are cleared with the file, so the next ahora() recomputes from scratch.
        Datos.borrar("plan"); cargado = null; hecho = null; version++
    }

    /** El plan sabido del guardado, o null si no lo hay o es de otra cuenta. */
    fun sabido(): PlanSabido? {
        val cuenta = Cuenta.guardada() ?: return null
        val g = guardado()
        if (!deEsta(g, cuenta)) return null
        g.optJSONObject("firmado")?.let { json ->
            return firmado(json, idDe(cuenta))?.sabido(g.optBoolean("prueba_cancelada")) ?: PlanSabido("lite")
        }
        // El servidor firma el plan desde Cuentas 2.16; uno de antes llega sin firmar (de_antes).
        if (g.optBoolean("de_antes")) return PlanSabido(null)
        return null
    }

    /** ¿Lo guardado es de esta cuenta y se sabe su plan? */
    fun sabidoDe(cuenta: JSONObject): Boolean {
        val g = guardado()
        return g.optString("servidor") == cuenta.optString("servidor") && g.optString("usuario").equals(cuenta.optString("usuario"), ignoreCase = true)
            && (g.has("firmado") || g.optBoolean("de_antes"))
    }

    /** El aviso de que la prueba de Premium se acaba, o null si no toca. */
    fun avisoDeLaPrueba(): String? {
        val sabido = sabido() ?: return null
        // The later of system time and trusted time is used, so moving the device clock back
        // cannot delay the notice.
        if (!ReglasPlan.avisarFinDePrueba(sabido, maxOf(System.currentTimeMillis(), confianza()))) return null
        val despues = nombre(sabido.despues ?: "lite")
        // A missing pruebaHasta is formatted as 0 seconds.
        return "Tu prueba de Premium acaba el ${fecha(sabido.pruebaHasta ?: 0L)}: después, con $despues, lo que pase de su límite quedará bloqueado (sin borrarse)."
    }

    /** El resumen del plan para Ajustes, o null si no se sabe. */
    fun resumen(): String? {
        val sabido = sabido() ?: return null
        val plan = sabido.plan ?: return null
        val limites = ahora()
        val elNombre = nombre(plan)
        val linea = if (sabido.enPrueba && sabido.pruebaHasta != null) {
            "Plan: $elNombre (prueba hasta el ${fecha(sabido.pruebaHasta)})"
        } else if (sabido.planHasta != null && plan != "lite") {
            "Plan: $elNombre (hasta el ${fecha(sabido.planHasta)})"
        } else {
            "Plan: $elNombre"
        }
        if (limites.plan == "reloj") return "$linea · $RELOJ"
        // A difference is shown only for a real plan, not for the sin_saber or de_antes states.
        return if (limites.plan != plan && limites.plan != "sin_saber" && limites.plan != "de_antes") {
            "$linea · Sin confirmar con el servidor: ahora, ${nombre(limites.plan)}"
        } else {
            linea
        }
    }

    /** El nombre legible de un plan. */
    fun nombre(plan: String?) = when (plan) {
        "ultimate" -> "Ultimate"
        "lite_plus" -> "Lite+"
        "premium" -> "Premium"
        else -> "Lite"
    }

    fun perfilesBloqueados(): Set<String> = ReglasPlan.perfilesBloqueados(enOrden(), ahora().perfiles)

    fun bloqueado(perfil: Perfil): Boolean = perfilesBloqueados().contains(perfil.id)

    /** El perfil principal. */
    fun principal(): Perfil? = ReglasPlan.principal(enOrden())?.let { id ->
        Perfiles.lista.firstOrNull { it.id == id }
    }

    /** ¿Cabe otro perfil? */
    fun puedeCrearPerfil() = ReglasPlan.puedeCrearPerfil(Perfiles.lista.size, ahora().perfiles)

    fun texto(que: Que): String {
        val limites = ahora()
        val gratis = limites.plan == ReglasPlan.SIN_CUENTA.plan
        // A paused plan gives the clock notice for everything except FAVORITOS and SERVER.
        if (limites.plan == "reloj" && que != Que.FAVORITOS && que != Que.SERVER) return RELOJ
        return when (que) {
            Que.PERFIL -> if (gratis) "Perfil bloqueado: sin cuenta, 2 perfiles. Crea una cuenta gratis para tener 3."
            else "Perfil bloqueado: disponible con Lite+."
            Que.CREAR_PERFIL -> if (gratis) "Sin cuenta, 2 perfiles. Crea una cuenta gratis para tener 3."
            else "Más de ${limites.perfiles ?: 3} perfiles: disponible con Lite+."
            Que.CREADOR -> "El creador de avatares: disponible con Lite+."
            Que.CREADO -> "Los avatares creados: disponibles con Lite+."
            Que.FAVORITOS -> "Crea una cuenta gratis para guardar canales en Favoritos."
            Que.MIS_LISTAS -> "«Mis listas»: disponible con Lite+."
            Que.AVISOS -> "«Avisarme»: disponible con Lite+."
            Que.ARCHIVO -> "Ver lo ya emitido: disponible con Lite+."
            Que.VISTA_PREVIA -> "La vista previa del canal: disponible con Lite+."
            Que.DEPORTES -> "La agenda de Deportes: disponible con Lite+."
            Que.SERVER -> "Para usar un Player Stream Server hace falta una cuenta de PlayerStream (gratis): créala o conéctala en Ajustes → Cuenta → Perfil."
            Que.VENTANA_FLOTANTE -> "La ventana flotante: disponible con Lite+."
        }
    }

    /** Avisa de lo que el plan no deja hacer; con cuenta de la tienda, dice dónde ver más. */
    fun avisar(app: App, que: Que) {
        val texto = texto(que)
        app.avisar(
            if (tienda() && texto != RELOJ && que != Que.SERVER && que != Que.FAVORITOS) {
                texto + " · Más información en Ajustes → Cuenta → Perfil."
            } else {
                texto
            },
        )
    }
}
