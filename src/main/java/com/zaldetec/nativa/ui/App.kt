package com.zaldetec.nativa.ui

import android.app.Activity
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.nav.ConSitio
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.pantallas.SeguirViendo
import com.zaldetec.nativa.reproductor.EncimaDelVideo
import com.zaldetec.nativa.tv.Directo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Estado central de la app: vista actual e historial, capas encima, avisos,
 * video y trailer abiertos.
 */
class App(val actividad: Activity?) {

    var abrirAjustes: ((String?) -> Unit)? = null
    var abrirPerfiles: (() -> Unit)? = null

    /** Al cerrar el trailer recibe la posición en la que se dejó. */
    var alCerrarTrailer: ((Double) -> Unit)? = null

    /** Se llama antes de mandar la Activity al fondo. */
    var alSalir: (() -> Unit)? = null

    private var atrasParaSalir = 0L

    /** Si hay algo suelto ([suelta]), Atrás lo maneja esto. */
    var atrasSuelta: (() -> Unit)? = null

    private var avisoJob: Job? = null

    val nav = Navegador()
    val capas = SnapshotStateList<Capa>()

    var vista: Vista by mutableStateOf(Vista.Inicio)
        private set
    private val historial = ArrayList<Pair<Vista, String?>>()
    var suelta: String? by mutableStateOf("carga")
    /** Grupo de la barra de secciones. */
    var barraGrupo: GrupoUi? = null
    /** Contenido principal de la sección visible. */
    var contenidoGrupo: GrupoUi? = null
    var pantallaGrupo: GrupoUi? = null
    var barraEscondible: Boolean = false
    /** Si el foco estaba en la barra al dejar la pantalla anterior. */
    var desdeLaBarra: Boolean? = null
    /**
     * desdeLaBarra is taken from the focus before soltarFoco releases it.
     */
    private fun dejarLaPantalla() { desdeLaBarra = (nav.foco?.let { barraGrupo?.contiene(it) } == true); nav.soltarFoco() }

    private var claves = 0
    var focoAlVolver: String? = null
    var focoInicial: String? = null
    var movil: Boolean = false
    var olvidarDesplazados: Boolean = false
    /** 1 = ir, 2 = volver, 3 = entre secciones. */
    var pasoTipo: Int = 0
    var pasoDir: Int = 1
    var viendo: Boolean = false
    var vistaLlegada: String? = null

    var aviso: Pair<String, Boolean>? by mutableStateOf(null)
        private set
    var rehechas: Int by mutableStateOf(0)
        private set
    var tv: Boolean by mutableStateOf(false)
    var esTele: () -> Boolean = { tv }
    var video: VideoAbierto? by mutableStateOf(null)
    var trailer: String? by mutableStateOf(null)

    init {
        nav.alAtras = { atras() }
        nav.alEsc = { esc() }
        nav.antes = { Salvapantallas.tecla(it) }
        nav.alActividad = { Salvapantallas.ultima = System.currentTimeMillis() }
    }

    /** Vistas a las que ya se ha ido. */
    val desdeArriba = HashSet<String>()
    /** Desplazamiento guardado por vista. */
    val desplazados = HashMap<String, Int>()

    /** Decide la animación del cambio de vista: entre secciones, según su orden. */
    private fun apuntarPaso(desde: Vista, hacia: Vista) {
        val orden = if (movil) PESTANAS_MOVIL else seccionesVisibles().map { it.clave }
        val esSeccion = { v: Vista -> seccionesVisibles().any { it.vista == v } }
        if (esSeccion(desde) && esSeccion(hacia)) {
            val i = orden.indexOf(desde.seccion)
            val j = orden.indexOf(hacia.seccion)
            pasoTipo = 3
            // Sections step backwards (-1) when the target sits at or before the source in the tab
            // order, otherwise forwards. With order [a, b, c], going from c to a gives -1. A
            // section missing from the order gets indexOf -1 and falls back to 1.
            pasoDir = if (i >= 0 && j >= 0 && j <= i) -1 else 1
            return
        }
        pasoTipo = 1
    }

    /** Aviso en tostada, también encima del reproductor. Mientras se ve un tráiler se calla salvo con [permitir]. */
    fun avisar(texto: String, error: Boolean = false, permitir: Boolean = false) {
        // While a trailer is playing, notices are dropped, not queued.
        if (viendo && video == null && Directo.abierto == null && !permitir) return
        aviso = Pair(texto, error)
        // Each new notice cancels the previous timer, so it stays up the full 3.5 s.
        avisoJob?.cancel()
        avisoJob = nav.alcance.launch { delay(3500); aviso = null }
    }

    private fun esc() {
        if (!cerrarEncima()) {
            if (vista != Vista.Inicio) ir(Vista.Inicio)
        }
    }

    /** Abre el menú superpuesto con las [opciones] y una última para cancelar. */
    fun menu(titulo: String, opciones: List<Opcion>, traducir: Boolean = true) {
        encima { _ ->
            Dialogo(titulo, 420f) {
                val medidas = LocalMedidas.current
                NavColumna(nombre = "menu") {
                    // Cancel is always last. Its index equals opciones.size, which marks it as the
                    // cancel row.
                    val lista = opciones + Opcion("Cancelar", Icons.Default.Close) { }
                    lista.forEachIndexed { linea, op ->
                        val cancelar = linea == opciones.size
                        // The menu closes first, so an option that opens another layer is not the
                        // one removed by cerrarEncima.
                        Enfocable(op.texto, radio = 10.dp, onClick = { cerrarEncima(); op.hacer() }) { _ ->
                            Row(modifier = Modifier.width((medidas.anchoDialogo(420f) - 44f).dp)
                                .padding(12.dp, 10.dp, 12.dp, 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                op.icono?.let { Icon(it, null, Modifier.size(20.dp),
                                    tint = if (cancelar) Piel.TENUE else Piel.ROSA) }
                                Texto(op.texto, 16f, if (cancelar) Piel.TENUE else Piel.TEXTO, traducir = op.traducir)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Lista de textos con la [elegida] marcada; al pulsar una se cierra y se pasa su índice. */
    fun lista(titulo: String, opciones: List<String>, elegida: Int, traducir: Boolean = true,
              alCerrar: (() -> Unit)? = null, alElegir: (Int) -> Unit) {
        // An out-of-range elegida (e.g. -1, or 5 with 3 options) marks nothing. In that case the
        // first option is the anchor only if alCerrar is given.
        val marcada = if (elegida >= 0 && elegida < opciones.size) "opcion $elegida" else null
        val ancla = marcada ?: if (alCerrar != null) "opcion 0" else null
        encima(ancla, alCerrar) { _ ->
            Dialogo(titulo, 360f) {
                val medidas = LocalMedidas.current
                // The height is at least 420, otherwise the screen height minus 260. Height 900
                // gives 640, and height 500 gives 420.
                val alto = maxOf(420f, medidas.alto - 260f)
                Column(Modifier.heightIn(max = alto.dp).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                    NavColumna(nombre = "opciones") {
                        opciones.forEachIndexed { linea, texto ->
                            Enfocable("opcion $linea", radio = 10.dp, onClick = { cerrarEncima(); alElegir(linea) }) { _ ->
                                Row(modifier = Modifier.width((medidas.anchoDialogo(360f) - 60f).dp)
                                    .padding(10.dp, 8.dp, 10.dp, 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Check, null, Modifier.size(18.dp),
                                        if (linea == elegida) Piel.ROSA else Color.Transparent)
                                    Texto(texto, 15f, traducir = traducir)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** La Activity se va al fondo sin destruirse, avisando antes con [alSalir]. */
    private fun salirSinDestruir() {
        val acto = actividad ?: return
        // A failing alSalir must not stop the exit.
        try { alSalir?.invoke() } catch (e: Exception) { }
        // Se deja un momento para que termine lo que [alSalir] haya lanzado.
        val irse = Runnable {
            // If moveTaskToBack returns false or throws, the Activity is finished instead.
            try { if (!acto.moveTaskToBack(true)) acto.finish() } catch (e: Exception) { acto.finish() }
        }
        val vista = acto.window?.decorView
        // The exit waits 150 ms. Without a decor view it runs at once.
        if (vista == null) irse.run() else vista.postDelayed(irse, 150)
    }

    fun atras() {
        val modal = atrasSuelta
        // The handler for a loose element only takes over while suelta is non-null. suelta starts
        // as "carga".
        if (modal != null && suelta != null) { modal(); return }
        // La capa más alta primero.
        if (cerrarEncima()) return
        // At Inicio the history is dropped, so Back from home never returns to earlier views.
        if (vista == Vista.Inicio) historial.clear()
        // Desde el contenido de una sección, Atrás sube primero a su entrada en la barra.
        val barra = barraGrupo
        val actual = nav.foco
        val seccion = seccionesVisibles().firstOrNull { it.vista == vista }
        // This applies off mobile only. If the section's label is not found in the bar, Back goes
        // on to the history.
        if (!movil && seccion != null && barra != null && actual != null && !barra.contiene(actual)) {
            nav.buscar(seccion.rotulo, barra)?.let { nav.enfocar(it); return }
        }
        if (vista == Vista.Inicio) {
            // Dos pulsaciones seguidas para salir.
            val ahora = SystemClock.uptimeMillis()
            // A second Back within 2500 ms of the last one exits. Otherwise the time is stored and
            // a notice is shown. uptimeMillis ignores wall-clock changes.
            if (ahora - atrasParaSalir < 2500L) { salirSinDestruir(); return }
            atrasParaSalir = ahora
            avisar("Pulsa Atrás otra vez para salir")
            return
        }
        val destino = historial.removeLastOrNull()
        if (destino != null) {
            val (vistaDest, guardado) = destino
            if (vistaDest != vista) dejarLaPantalla()
            focoAlVolver = guardado; pasoTipo = 2; vista = vistaDest; return
        }
        // With an empty history, Back lands on Inicio. pasoTipo is forced to 2 after ir has set
        // its own type.
        ir(Vista.Inicio)
        pasoTipo = 2
    }

    /** Abre una capa encima, con el origen en el centro del elemento enfocado. */
    fun encima(anclaA: String? = null, alCerrar: (() -> Unit)? = null, contenido: @Composable (Capa) -> Unit): Capa {
        // Keys only grow and are never reused.
        val capa = Capa(++claves, anclaA, alCerrar, contenido)
        // If reading the focused element's position throws, the layer opens without an origin.
        val origen: Offset? = try {
            (nav.foco as? ConSitio)?.sitio?.center
        } catch (e: Exception) {
            null
        }
        capa.origen = origen
        capas.add(capa)
        // Over a video or live channel, any layer locks free navigation. cerrarEncima unlocks it
        // once the stack is empty.
        if (video != null || Directo.abierto != null) nav.libre = false
        // This is the open layer count while a video is open, and 0 otherwise.
        EncimaDelVideo.abiertas = if (video != null) capas.size else 0
        return capa
    }

    /**
     * Cierra la capa más arriba. Si no quedan capas y la barra es escondible, un foco que
     * quedó en la barra sin venir de ella vuelve al contenido.
     */
    fun cerrarEncima(): Boolean {
        val capa = capas.lastOrNull() ?: return false
        // The layer is removed before nav.cerrar() and alCerrar run, so both see the stack without
        // it.
        capas.removeAt(capas.size - 1)
        // This is read only when the closing layer was the last one, and before nav.cerrar()
        // below.
        val abajo = if (capas.isEmpty()) nav.motor.focoDeAbajo() else null
        if (capa.abierta) nav.cerrar()
        if (capas.isEmpty() && barraEscondible) {
            val barra = barraGrupo
            val actual = nav.foco
            if (barra != null && actual != null && barra.contiene(actual)
                && (abajo == null || !barra.contiene(abajo))) {
                contenidoGrupo?.let { nav.motor.entrar(it, Dir.ABAJO, null) }?.let { nav.enfocar(it) }
            }
        }
        // The layer is already off the stack and focus is settled before this callback runs, so it
        // may open another layer on top.
        capa.alCerrar?.invoke()
        // This is checked after alCerrar has run. If that callback opened a new layer, the stack
        // is not empty and navigation stays locked over the video.
        if ((video != null || Directo.abierto != null) && capas.isEmpty()) nav.libre = true
        EncimaDelVideo.abiertas = if (video != null) capas.size else 0
        return true
    }

    /** Vacía toda la pila de capas. */
    fun cerrarTodo() { while (capas.isNotEmpty()) cerrarEncima() }

    /** Cierra el trailer; con [posicion] avisa a [alCerrarTrailer]. */
    fun cerrarTrailer(posicion: Double?) {
        val alCerrar = alCerrarTrailer
        // The callback is cleared before it is called, so it fires at most once. A null posicion
        // closes without notifying.
        alCerrarTrailer = null
        trailer = null
        if (posicion != null && alCerrar != null) alCerrar(posicion)
    }

    fun cerrarVideo() {
        val vistoAl = Ajustes.numero("visto_al", 90.0)
        // El ajuste puede venir en porcentaje o en fracción.
        Seguimiento.alCerrar(if (vistoAl > 1.0) vistoAl / 100 else vistoAl)
        Sincro.yaMismo()
        Addons.dejarDeVer()
        // Tracking, sync and the addons are notified even when no video is open.
        val abierto = video ?: return
        video = null
        abierto.motor.cerrar()
    }

    fun ir(vista: Vista, focoAlVolver: String? = null) {
        // Layers close even when the view does not change.
        cerrarTodo()
        if (vista != this.vista) {
            apuntarPaso(this.vista, vista)
            historial.add(Pair(this.vista, nav.foco?.nombre))
            // The history keeps the last 100 entries and drops the oldest first.
            if (historial.size > 100) historial.removeAt(0)
            dejarLaPantalla()
            desdeArriba.add(vista.toString())
        }
        this.focoAlVolver = focoAlVolver
        this.vista = vista
    }

    /** Vuelve a componer todo, recordando el foco actual. */
    fun rehacer() {
        focoAlVolver = nav.motor.focoDeAbajo()?.nombre
        tv = esTele()
        actividad?.let { Rendimiento.actualizar(it) }
        rehechas++
        SeguirViendo.otraVez()
    }

    /** Trae a la app el vídeo que se está viendo en otro reproductor. */
    fun traerVideo() {
        val abierto = video ?: return
        if (abierto.externo) video = VideoAbierto(abierto.sesion, abierto.motor)
    }

    /** Abre la capa [c] con su raíz [r] (ver [com.zaldetec.nativa.ui.enfocarCapa]). */
    suspend fun enfocarCapa(c: Capa, r: GrupoUi) = com.zaldetec.nativa.ui.enfocarCapa(this, c, r)

    /** Enfoca el elemento llamado [nombre], si está en pantalla. */
    fun enfocar(nombre: String) {
        nav.buscar(nombre)?.let { nav.enfocar(it) }
    }

    /** Cierra la ficha abierta volviendo atrás. */
    fun cerrarFicha() {
        if (vista is Vista.Ficha) atras()
    }

    /** Vistas del historial más la actual. */
    fun vivas(): Set<String> = (historial.map { it.first.toString() } + vista.toString()).toHashSet()

    class Opcion(val texto: String, val icono: ImageVector?, val traducir: Boolean = true, val hacer: () -> Unit)
}
