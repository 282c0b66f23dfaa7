package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Traducir
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Enfoca el perfil dado (o el primero de la lista) en el navegador. */
suspend fun enfocarCara(app: App, p: Perfil?) {
    // Espera dos cuadros antes de buscar el elemento.
    withFrameNanos {}; withFrameNanos {}
    // Falls back to the first profile when p is null or absent; an empty list focuses nothing.
    val perfil = Perfiles.lista.firstOrNull { it.id == p?.id }
        ?: Perfiles.lista.firstOrNull() ?: return
    // An empty name is searched as "Perfil".
    app.nav.buscar(perfil.nombre.ifEmpty { "Perfil" })?.let { app.nav.enfocar(it) }
}

/** Los perfiles (tema "perfiles") y el que está dentro. */
object Perfiles {
    var lista by mutableStateOf<List<Perfil>>(emptyList())
        private set
    var actual by mutableStateOf<Perfil?>(null)
        private set

    /** Solo en pruebas: preferencias del perfil que al entrar se toman de la copia de la cuenta. */
    @Volatile var restaurarDePrueba: List<String> = emptyList()

    /** El id del perfil en que está este aparato. */
    val deEsteAparato: String? get() = Aparato.valores["perfil"]?.toString()?.takeIf { it.isNotEmpty() }

    /** Lee la lista (la de la copia de la cuenta si el fichero no se puede abrir). Sin ninguno, crea el principal. */
    fun cargar(avisar: Boolean = true) {
        val json = Datos.cargar("perfiles") ?: Sincro.deLaCopia("perfiles")
        val arr = json.optJSONArray("perfiles") ?: JSONArray()
        var leidos = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Perfil::de) }.sortedBy { it.orden }
        if (leidos.isEmpty()) {
            leidos = listOf(Perfil(UUID.randomUUID().toString().replace("-", "").take(12), Traducir.t("Principal")))
            Datos.guardar("perfiles") { JSONObject().put("perfiles", JSONArray(leidos.map { it.json() })) }
        }
        lista = leidos
        if (avisar) Log.i("PlayerStream", "Perfiles: ${leidos.size}")
    }

    /** Entra en el perfil: lo apunta en este aparato y carga sus ajustes, su progreso, su biblioteca y sus addons. */
    fun entrar(p: Perfil) {
        actual = p
        if (deEsteAparato != p.id) Aparato.poner("perfil", p.id)
        Ajustes.cargar(p.id)
        for (clave in restaurarDePrueba) Sincro.prefDeLaCuenta(p.id, clave)?.let { Ajustes.poner(clave, aKotlin(it)) }
        Progreso.cargar(p.id)
        Biblioteca.cargar(p.id)
        Addons.alEntrarEnPerfil()
    }

    /** El perfil de este aparato, si sigue en la lista. */
    fun elDeEsteAparato(): Perfil? = deEsteAparato?.let { id -> lista.firstOrNull { it.id == id } }

    /** El perfil que se quedó guardado aquí la última vez. */
    fun guardadoAqui(): Perfil? = elDeEsteAparato()
}
