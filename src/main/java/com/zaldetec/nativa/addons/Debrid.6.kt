package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Comunes
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/** Cuentas debrid: claves, ritmo de peticiones a cada API y comprobación de cuentas. */
object Debrid {

    @Volatile private var baseDePrueba: String? = null   // tests: evita la red
    internal val FRENOS: Map<String, Freno>
    private val addonsSinDebrid = ConcurrentHashMap<String, Long>()

    /**
     * Frens de la freqüència amb què truquem a l'API de cada debrid.
     *
     * @property porSegundo  màxim de crides en una finestra d'1 s.
     * @property porMinuto   màxim de crides en una finestra de 60 s.
     */
    class Freno(val porSegundo: Int, val porMinuto: Int) {
        /** Instants (currentTimeMillis) de les darreres crides, més noves al final. */
        val horas = ArrayDeque<Long>()
        /** Fins a quin instant el debrid ha demanat que no li fem crides. */
        @Volatile var pausaHasta = 0L
        /** Mutex per a aquest fre. */
        val candado = Mutex()
    }

    /**
     * Reserva un forat per a l'API d'aquest debrid: dorm fins que puc fer la
     * crida respectant màxim-per-segon i màxim-per-minut. Amb [respetarPausa],
     * falla de seguida si el debrid és dins de la seva pausa.
     */
    internal suspend fun turno(host: String, respetarPausa: Boolean) {
        // Hosts with no entry in FRENOS aren't throttled at all.
        val frena = FRENOS[host] ?: return
        // The pause is checked only on entry. A pause set while this call sleeps in the loop below
        // doesn't make it fail.
        if (respetarPausa && System.currentTimeMillis() < frena.pausaHasta) {
            throw FalloDebrid("pide ir más despacio: en pausa")
        }
        var pausa: Long
        // The mutex is released before sleeping, so other callers aren't blocked during the wait.
        // After waking, the loop checks again because others may have taken the free slot
        // meanwhile.
        while (true) {
            pausa = 0L
            frena.candado.lock()
            try {
                // One timestamp is used for pruning, counting and recording. For example, at the
                // minute cap with the oldest call 59,000 ms ago, the wait is 60,000 − 59,000 + 50
                // = 1,050 ms.
                val ara = System.currentTimeMillis()
                // Buidem del davant allò que ja és fora de la finestra d'un minut.
                while (frena.horas.isNotEmpty() && ara - frena.horas.first() >= 60_000) {
                    frena.horas.removeFirst()
                }
                val recentSegon = frena.horas.count { ara - it < 1_000 }

                when {
                    // Per minut: esperem a que la crida més vella deixi de comptar
                    // (amb un marge de 50 ms).
                    frena.horas.size >= frena.porMinuto ->
                        pausa = 60_000 - (ara - frena.horas.first()) + 50
                    // Per segon: esperem a que se'n vagi la primera de la finestra d'1 s.
                    recentSegon >= frena.porSegundo -> {
                        val primera = frena.horas.first { ara - it < 1_000 }
                        // For example, if the oldest call inside the last second was 700 ms ago,
                        // the wait is 1,000 − 700 + 20 = 320 ms.
                        pausa = 1_000 - (ara - primera) + 20
                    }
                    // Hi cabem: ens inscribim i passem.
                    else -> { frena.horas.addLast(ara); pausa = 0L }
                }
            } finally { frena.candado.unlock() }

            if (pausa <= 0L) return
            delay(pausa)
        }
    }

    /**
     * URL de l'API de cada debrid que comprova una clau. Amb [baseDePrueba]
     * apunta al servidor de proves.
     */
    internal fun urlCuenta(nombre: String, clave: String): String {
        val b = baseDePrueba
        return when (nombre) {
            "realdebrid" -> (b?.let { "$it/realdebrid" } ?: "https://api.real-debrid.com") + "/rest/1.0/user"
            "debridlink" -> (b?.let { "$it/debridlink" } ?: "https://debrid-link.com") + "/api/v2/account/infos"
            "alldebrid" -> if (b != null) "$b/alldebrid/v4/user?agent=AppDedicada" else ad("user")
            "premiumize" -> (b?.let { "$it/premiumize" } ?: "https://www.premiumize.me") +
                    "/api/account/info?apikey=${java.net.URLEncoder.encode(clave, "UTF-8")}"
            else /* torbox */ -> (b?.let { "$it/torbox" } ?: "https://api.torbox.app") + "/v1/api/user/me"
        }
    }

    /** Apunta l'instant en què aquest addon ha respost sense debrid. */
    fun addonSinDebrid(addon: String) {
        // A later call overwrites the earlier instant.
        addonsSinDebrid[addon] = System.currentTimeMillis()
    }

    /**
     * El flux PIN de AllDebrid. Retorna el pin, la URL que s'ensenya a
     * l'usuari i el parell (segons fins que caduca, codi "check").
     */
    suspend fun allDebridCodigo(): Triple<String, String, Pair<Int, String>> {
        val (codigo, cos) = pedir("https://api.alldebrid.com/v4.1/pin/get?agent=AppDedicada")
        val data = cos.optJSONObject("data")
            ?: throw FalloDebrid("AllDebrid no contesta (HTTP $codigo).")
        // An empty pin is treated the same as missing data.
        val pin = data.optString("pin").also { if (it.isEmpty()) throw FalloDebrid("AllDebrid no contesta (HTTP $codigo).") }
        // user_url: la URL per a l'usuari. Si no hi és, fem servir base_url + "?pin=X".
        val url = data.optString("user_url").ifEmpty {
            val base = data.optString("base_url").ifEmpty { "https://alldebrid.com/pin/" }
            "$base?pin=$pin"
        }
        // Without expires_in, the pin is taken to last 600 seconds.
        val exp = data.optInt("expires_in", 600)
        return Triple(pin, url, exp to data.optString("check"))
    }

    /**
     * Comprova si l'usuari ja ha autoritzat el pin. Retorna null si encara
     * no, l'API key d'AD altrament.
     */
    suspend fun allDebridMirar(pin: String, check: String): String? {
        val body = form("agent" to "AppDedicada", "check" to check, "pin" to pin)
        val (_, cos) = pedir("https://api.alldebrid.com/v4/pin/check", null, body)
        val data = cos.optJSONObject("data") ?: return null
        if (!data.optBoolean("activated")) return null
        // An empty apikey is reported as not yet authorised.
        return data.optString("apikey").ifEmpty { null }
    }

    /**
     * Comprova els comptes debrid de l'enllaç i avisa dels que toquin. Si cap
     * no està caducat, l'avís és per a l'addon (si no és hoster ni torrent).
     */
    suspend fun avisarDe(nombre: String, enlace: Enlace?) {
        // filter, unlike any, runs over every key, so each account is checked and warned about
        // even after an expired one is found.
        val caducadas = clavesPara(nombre, enlace).filter { (debrid, clave) ->
            val cuenta = cuentaCon(debrid, clave)
            avisarSiToca(debrid, cuenta)
            ReglasMalo.caducada(cuenta)
        }
        // Hoster and torrent links never produce an addon warning.
        val addon = enlace?.takeUnless { it.hoster || it.torrent }?.nombreAddon
        if (caducadas.isEmpty() && addon != null) {
            avisarUnaVez("addon|$addon", ReglasMalo.avisoDelAddon(addon))
        }
    }

    /**
     * Vertader si l'addon de l'enllaç ha respost sense debrid o si alguna de
     * les claus debrid que li toquen està caducada.
     */
    suspend fun caducado(nombre: String, enlace: Enlace?): Boolean {
        // This is checked first, so no account lookup happens for an addon already marked as
        // answering without debrid.
        if (sinDebrid(enlace?.addon)) return true
        // any stops at the first expired key, so later accounts aren't looked up.
        return clavesPara(nombre, enlace).any { (debrid, clave) ->
            ReglasMalo.caducada(cuentaCon(debrid, clave))
        }
    }

    /** Claus debrid desades, per nom de debrid. */
    fun claves(): Map<String, String> = Comunes.mapa("debrid")

    /** El compte d'un nom i la seva clau, o null si no hi ha clau. */
    suspend fun cuenta(nombre: String): ReglasMalo.CuentaDebrid? {
        val clave = claves()[nombre] ?: return null
        return cuentaCon(nombre, clave)
    }
}
