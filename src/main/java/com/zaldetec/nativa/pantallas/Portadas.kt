package com.zaldetec.nativa.pantallas

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.datos.Progreso

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Portada del carrusel (cada obra con el nombre de dónde sale), calculada aparte
// y nunca durante la composición. Se recalcula solo cuando cambia su firma
// (origen, tipo, parental, catálogos, biblioteca, progreso o Dedicados) o el perfil.
object Portadas {
    // Cuándo cambió la lista por última vez.
    var cambio = 0L
    var mirando = 0L

    // Lo que pinta la portada, en una lista observable para que las filas vean
    // sus cambios.
    val lista = SnapshotStateList<Pair<Obra, String>>()
    // Firma con la que se calculó la lista actual ("" obliga a recalcular).
    var de by mutableStateOf("")
    // Perfil al que pertenece la lista actual.
    private var perfilDeLista by mutableStateOf<String?>(null)

    // Cada perfil conserva su última portada, para ponerla al volver a entrar en él.
    internal val ultimaDe = ConcurrentHashMap<String, List<Pair<Obra, String>>>()
    // Aviso visible cuando el carrusel no pinta, o null.
    var esperaAgotada: String? by mutableStateOf(null)
    // Momento desde el que se cuenta la espera de la portada actual.
    var desde = System.currentTimeMillis()
    // Portada del carrusel que se está mostrando.
    var i by mutableStateOf(0)

    // Fuente paginada y obras ya traídas de cada catálogo del carrusel, por firma
    // del catálogo: se retienen para que la siguiente página se sume a las que ya hay.
    private val deCatalogos = HashMap<String, Pair<Fuente, MutableList<Obra>>>()

    // Un solo cálculo a la vez.
    private val turno = Mutex()
    // tirar pide vaciar deCatalogos; se vacía dentro del turno, antes del siguiente cálculo.
    @Volatile private var vaciar = false

    // El cálculo en bruto —pensado para hilo de fondo, no toca la UI—.
    private suspend fun calcular(
        origen: String, tipo: String, catalogos: ConfCatalogos
    ): List<Pair<Obra, String>> {
        // Cualquier tipo desconocido vale por película y serie.
        val tipos = if (tipo in setOf("pelicula", "serie")) setOf(tipo) else setOf("pelicula", "serie")
        val lista = arrayListOf<Pair<Obra, String>>()
        val vistas = HashSet<String>()
        when (origen) {
            "catalogos" -> {
                // Los catálogos del carrusel que existen, sin los especiales y solo de
                // película o serie; de cada uno sus obras tal cual, repartidas por turnos.
                val cabezas = catalogos.carrusel.mapNotNull { catalogos.deId(it) }
                    .filter { it.especial == null && it.tipo in setOf("pelicula", "serie") }
                val mezclar = cabezas.map { cabeza ->
                    val huella = Catalogos.huella(cabeza)
                    val clave = "${Dedicados.firmaDe(cabeza)}|$huella"
                    // The key joins Dedicados.firmaDe with the catalogue's huella, so a change in
                    // either starts a new source with no items. Entries are kept between calls
                    // until tirar clears them.
                    val pareja = deCatalogos.getOrPut(clave) {
                        Catalogos.fuente(cabeza) to ArrayList()
                    }
                    // Se estira hasta 10 obras mientras la fuente tenga más.
                    val fuente = pareja.first
                    val obras = pareja.second
                    // Only the missing items are requested: with 4 already held it asks for 6.
                    // Once a catalogue holds 10 or more items, it fetches nothing more.
                    if (obras.size < 10 && fuente.hayMas) {
                        obras += fuente.mas(10 - obras.size)
                    }
                    cabeza.nombre to obras
                }
                // Una obra de cada catálogo por vuelta, sin repetir, hasta 20.
                var salto = 0
                // Each round takes item number salto from every catalogue, so with catalogues of 3
                // and 10 items the first rounds alternate until the short one runs out. The size
                // limit is only checked between rounds, so one round can go past 20; poner cuts
                // the result to 20.
                while (lista.size < 20 && mezclar.any { it.second.size > salto }) {
                    for ((donde, obras) in mezclar) {
                        if (salto < obras.size && vistas.add(obras[salto].clave))
                            lista.add(obras[salto] to donde)
                    }
                    salto++
                }
            }
            "seguir", "biblioteca", "seguir_biblioteca" -> {
                // Lo empezado y lo guardado del tipo pedido, sin repetir obra.
                if (origen != "biblioteca")
                    // Items in progress come first, so an item that is both in progress and saved
                    // is shown as "Seguir viendo".
                    SeguirViendo.todos().filter { it.obra.tipo in tipos && vistas.add(it.obra.clave) }
                        .forEach { lista += it.obra to "Seguir viendo" }
                if (origen != "seguir")
                    Biblioteca.guardados.filter { it.tipo in tipos && vistas.add(it.clave) }
                        .map(Catalogos::obraDe).forEach { lista += it to "En tu biblioteca" }
            }
            // "recomendadas" y cualquier valor desconocido no añaden nada aquí.
        }
        // Si no salió nada, las recomendadas de Dedicados.
        if (lista.isEmpty())
            lista.addAll(Dedicados.recomendadas(if (origen == "catalogos") "todo" else tipo))
        // El control parental de todas las obras, de una vez.
        Parental.asegurar(lista.map { it.first })
        return lista
    }

    // Se llama al ENTRAR en un perfil: quita la lista del perfil anterior y pone
    // la suya —la última guardada, o nada—. Solo toca estado.
    fun alEntrarEnPerfil(perfil: String) {
        lista.clear()
        val ultima = ultimaDe[perfil]
        if (ultima != null) lista.addAll(ultima)
        // With no saved list, perfilDeLista stays null, so esDeEstePerfil is false until poner
        // runs.
        perfilDeLista = if (ultima != null) perfil else null
        i = 0
        de = ""     // perfil distinto: obliga a recalcular
        cambio = System.currentTimeMillis(); desde = cambio
    }

    // Si la lista actual es la del perfil activo.
    fun esDeEstePerfil(): Boolean = perfilDeLista == Ajustes.perfil

    // Recalcula la portada si cambió su firma o el perfil.
    suspend fun poner() {
        val tipo = Ajustes.texto("carrusel_tipo", "todo")
        val origen = Ajustes.texto("carrusel_origen", "recomendadas")
        // Firma de todo lo que cambia la portada.
        val catalogos = Catalogos.leer()
        // Without parental rules, huella is null and goes into the firma as the text "null".
        val huella = (Parental.reglas()?.let { "${it.edad}${it.ocultarAdultos}" })
        val firma = "$origen|$tipo|$huella|${catalogos.carrusel}|${Biblioteca.guardados.map { it.clave }}" +
            "|${Catalogos.cambiados}|${Progreso.version}|${Dedicados.version}"
        val perfil = Ajustes.perfil
        if (firma == de && perfilDeLista == perfil) return
        // Un cálculo a la vez (ver turno); el tiempo se mide desde antes de pedir el turno.
        val t0 = SystemClock.uptimeMillis()
        // calcular runs on Dispatchers.Default, and the lock stops two calculations from using
        // deCatalogos, a plain HashMap, at the same time.
        val bruta = turno.withLock {
            if (vaciar) { vaciar = false; deCatalogos.clear() }
            withContext(Dispatchers.Default) { calcular(origen, tipo, catalogos) }
        }
        MedirEntrada.apuntar("portada calculada por detrás ($origen, ${bruta.size}): " +
            "${SystemClock.uptimeMillis() - t0} ms; antes «$de», ahora «$firma»")
        // Si el perfil cambió durante el cálculo, esta lista no es suya.
        if (Ajustes.perfil != perfil) return
        // Solo las permitidas, sin repetir clave ni título, tipo y año; como mucho 20.
        val vistas = HashSet<String>()
        val sociales = bruta.filter { Parental.permitida(it.first) }
            .filter { (obra, _) ->
                val nueva = vistas.add(obra.clave)
                // An item with a blank title is checked by clave only. Otherwise two items with
                // different claves but the same type, title (ignoring case and surrounding spaces)
                // and year count as one, and only the first is kept.
                val unica = obra.titulo.isBlank() ||
                    vistas.add("t:${obra.tipo}|${obra.titulo.trim().lowercase()}|${obra.fecha.take(4)}")
                nueva && unica
            }
            .take(20)
        // El estado se escribe solo si la lista (claves y orígenes) cambió o era de otro perfil.
        if (!(perfilDeLista == perfil &&
                lista.map { it.first.clave to it.second } == sociales.map { it.first.clave to it.second }))
            { lista.clear(); lista.addAll(sociales); i = 0; cambio = System.currentTimeMillis() }
        // de is updated even when the list did not change, so a later call with the same firma
        // returns early.
        de = firma
        perfilDeLista = perfil
        // With no active profile, nothing is stored in ultimaDe.
        if (perfil != null) {
            ultimaDe[perfil] = sociales
            PintadoInicio.apuntar(perfil)
        }
    }

    fun tirar() { de = ""; vaciar = true }
}
