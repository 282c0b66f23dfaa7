package com.zaldetec.nativa.addons

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.aKotlin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object Addons {

    val lista = SnapshotStateList<AddonPuesto>()

    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    /** Cerrojo para aplicar lo que llega de la cuenta sobre una entrada ya puesta. */
    private val gestoresCerrojo = Any()

    private val alcanceFondo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var cambiados = 0

    @Volatile
    private var dePerfil: String? = null

    @Volatile
    private var deSoloPrueba: String? = null

    @Volatile
    private var pruebaComo: List<String>? = null

    fun setDeSoloPrueba(url: String?) {
        deSoloPrueba = url
    }

    fun setPruebaComo(como: List<String>?) {
        pruebaComo = como
    }

    fun setAvisar(f: ((String) -> Unit)?) {
        avisar = f
        if (f != null) {
            // Pending notices are drained in arrival order once a handler exists. A null handler
            // leaves them queued.
            while (true) {
                val aviso = avisosPendientes.poll() ?: break
                f(aviso)
            }
        }
    }

    /** Pone o quita la dirección, en minúsculas, en la lista de ajustes [lista]. */
    fun ponerBot(url: String, lista: String, puesto: Boolean) {
        val actual = Ajustes.lista(lista, emptyList())
        val u = url.lowercase()
        // The url is removed and then, if puesto, appended, so a set url always ends up last.
        val sin = actual - u
        val nuevo = sin + (if (puesto) listOf(u) else emptyList<String>())
        // Sets are compared, so a change of order alone neither writes the setting nor bumps
        // version.
        if (nuevo.toSet() != actual.toSet()) {
            Ajustes.poner(lista, nuevo)
            version++
        }
    }

    /** Quien recibe los avisos; mientras no hay nadie, se guardan en [avisosPendientes]. */
    @Volatile
    private var avisar: ((String) -> Unit)? = null

    /** Avisos que llegaron sin avisador puesto: se entregan al ponerlo. */
    private val avisosPendientes = ConcurrentLinkedQueue<String>()

    fun ponerConTexto(url: String, conTexto: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].conTexto == conTexto) return
        lista[i] = lista[i].copy(conTexto = conTexto)
        guardarLista()
    }

    /** Convierte una entrada guardada (JSONObject o Map) en un [AddonPuesto].
     *  Nulo si no es un mapa o no trae url. */
    internal fun puesto(guardado: Any?): AddonPuesto? {
        // Only a Boolean true or the text "true" count. A missing key or any other value gives
        // false.
        fun si(mapa: Map<*, *>, clave: String): Boolean =
            when (val v = mapa[clave]) {
                is Boolean -> v
                else -> v?.toString() == "true"
            }

        // A JSONObject is turned into a Kotlin map first. Any other non-map value gives null.
        val m = (if (guardado is JSONObject) guardado.aKotlin() else guardado) as? Map<*, *> ?: return null
        val url = m["url"]?.toString()?.takeIf { it.isNotEmpty() } ?: return null
        return AddonPuesto(
            url = url,
            nombre = m["nombre"]?.toString() ?: "",
            codigo = m["codigo"]?.toString()?.takeIf { it.isNotEmpty() },
            sinFiltros = si(m, "sin_filtros"),
            sinOrden = si(m, "sin_orden"),
            desactivado = si(m, "desactivado"),
            conTexto = si(m, "con_texto"),
            gestionado = si(m, "gestor_auto"),
        )
    }

    /** Quita un addon de la lista; su estado solo se borra si no está en otra lista. */
    fun quitar(url: String) {
        // This must be computed before the entry is removed. A shared url keeps its server and its
        // state.
        val compartido = enOtraLista(url)
        if (Servidor.es(url) && !compartido) Servidor.quitar(url)
        lista.removeAll { it.url == url }
        if (!compartido) {
            estados.remove(url)
        }
        guardarLista()
        guardarEstados()
        Dedicados.recargarLuego()
    }

    fun recursosDe(json: JSONObject, clave: String): List<Pair<String, String>> =
        recursos(json, clave)

    /** Ordena la lista según [orden]; los que no aparecen en él quedan detrás,
     *  en su posición de antes. */
    fun reordenar(orden: List<String>) {
        // Each entry is keyed by its position in orden. Entries not in orden get orden.size plus
        // their old index, so they sort after every listed one and keep their old relative order.
        // With orden of 3 urls, an unlisted entry at old index 1 gets key 4.
        val puestos = lista.toList().withIndex().sortedWith(
            compareBy<IndexedValue<AddonPuesto>>({
                val i = orden.indexOf(it.value.url)
                if (i < 0) orden.size + it.index else i
            }, { it.index }),
        )
        lista.clear()
        lista.addAll(puestos.map { it.value })
        guardarLista()
    }

    fun repintar() {
        version++
    }

    /** Añade el addon de la cuenta si no está; si ya está, le aplica lo que
     *  trae [identidad]. Devuelve si se añadió. */
    fun ponerDeLaCuenta(url: String, nombre: String, desactivado: Boolean, identidad: JSONObject?): Boolean {
        val normal = normalizar(url)
        // Matching uses normalizar on both sides, so a differently written url of an entry already
        // present is not added twice.
        if (lista.any { normalizar(it.url) == normal }) {
            if (identidad != null) {
                synchronized(gestoresCerrojo) {
                    // The index is looked up again under the lock, because the list may have
                    // changed since the check above.
                    val i = lista.indexOfFirst { normalizar(it.url) == normal }
                    val nueva = if (i >= 0) Gestores.deLaCuenta(lista[i], identidad) else null
                    if (nueva != null && nueva != lista[i]) {
                        lista[i] = nueva
                        guardarLista()
                    }
                }
            }
            // Returns false even when the existing entry was updated, because the result only
            // reports an addition.
            return false
        }
        val propio = AddonPuesto(normal, nombre, desactivado = desactivado)
        lista += Gestores.deLaCuenta(propio, identidad)
        guardarLista()
        // The check runs in the background only for enabled addons. SupervisorJob keeps one failed
        // check from cancelling the others.
        if (!desactivado) alcanceFondo.launch { comprobar(normal) }
        return true
    }

    fun ponerDesactivado(url: String, desactivado: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].desactivado == desactivado) return
        lista[i] = lista[i].copy(desactivado = desactivado)
        guardarLista()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Addon ${sitio(url)}: ${if (desactivado) "desactivado" else "activado"}")
        if (!desactivado) alcanceFondo.launch { comprobar(url) }
    }

    fun ponerLocal(url: String, activo: Boolean) {
        // The stored default is true. Returning early when nothing changes keeps cambiados
        // counting only real changes.
        if (Ajustes.si(url, true) == activo) return
        Ajustes.poner(url, activo)
        cambiados++
        version++
    }

    fun ponerMontado(url: String, lista: String, activo: Boolean) {
        val actual = Ajustes.lista(lista, emptyList())
        val nuevo = (actual - url) + (if (activo) listOf(url) else emptyList())
        if (nuevo.toSet() != actual.toSet()) {
            Ajustes.poner(lista, nuevo)
            version++
        }
    }

    /** Hace que el perfil actual use su propia lista de addons o la común. */
    fun ponerPropia(activo: Boolean) {
        // Without a profile there is no per-profile list to switch.
        if (Ajustes.perfil == null) return
        val estado = estadoDelPerfil()
        if (estado.propia == activo) return
        // With no profile list loaded, the current list is the common one, without the test-only
        // addon.
        val comunes = if (dePerfil == null) lista.filterNot { it.url == deSoloPrueba } else comunGuardada()
        val nuevo = if (activo) AddonsDePerfil.alMarcar(estado, comunes, botsComunes())
        else AddonsDePerfil.alDesmarcar(estado)
        Ajustes.poner("addons_perfil", AddonsDePerfil.valor(nuevo, ::guardado))
        Log.i("PlayerStream", "Addons: este perfil, con ${if (activo) "su propia lista (${nuevo.lista?.size ?: 0})" else "la lista común (la suya se queda guardada)"}")
        cargar()
        Dedicados.recargarLuego()
    }

    fun ponerSinFiltros(url: String, desactivado: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].sinFiltros == desactivado) return
        lista[i] = lista[i].copy(sinFiltros = desactivado)
        guardarLista()
        // Only server addons need the dedicated ones reloaded.
        if (Servidor.es(url)) Dedicados.recargarLuego()
    }

    fun ponerSinOrden(url: String, desactivado: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].sinOrden == desactivado) return
        lista[i] = lista[i].copy(sinOrden = desactivado)
        guardarLista()
    }

    fun propia(): Boolean = estadoDelPerfil().propia

    fun sinFiltros(url: String): Boolean =
        lista.any { it.url == url && it.sinFiltros } ||
            deBot(url, "bots_sin_filtros") ||
            deLocal(url, "local_sin_filtros") ||
            deMontado(url, "app_sin_filtros")

    fun sinOrden(url: String): Boolean =
        lista.any { it.url == url && it.sinOrden } ||
            deBot(url, "bots_sin_orden") ||
            deLocal(url, "local_sin_orden") ||
            deMontado(url, "app_sin_orden")

    /** El host de una dirección, para nombrarla sin mostrar la dirección entera.
     *  Se corta también la cuenta embebida (user:pass@host): el usuario y la clave
     *  no pueden acabar en ningún nombre. */
    fun sitio(url: String): String =
        url.substringAfter("://", url)
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .let { it.substringAfterLast('@', it) }
}
