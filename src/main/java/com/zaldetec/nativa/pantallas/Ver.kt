package com.zaldetec.nativa.pantallas

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.addons.Subtitulos
import com.zaldetec.nativa.addons.local.CajaLocal
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.datos.IntroDb
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.datos.conReproductorExterno
import com.zaldetec.nativa.datos.motorDeAhora
import com.zaldetec.nativa.motor.Dentro
import com.zaldetec.nativa.motor.Descomprimido
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.MotorTorrent
import com.zaldetec.nativa.motor.ViaTorrent
import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.reproductor.DetallesVideo
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.reproductor.SesionVideo
import com.zaldetec.nativa.reproductor.SiguienteCapitulo
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Trailer
import com.zaldetec.nativa.ui.VideoAbierto
import com.zaldetec.nativa.usenet.UsenetEnMotor
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Con la opción de prueba, la pantalla no se apaga al cerrar el vídeo. */
var pantallaEncendidaDePrueba = false

/** Con la opción de prueba, el registro se copia también en este fichero. */
var registroDePrueba: File? = null

/** Con la opción de prueba, no se guarda lo que se ve. */
var sinHistorialDePrueba = false

/** Lo que contestó la fuente al abrir si estaba ocupada; se borra en cada apertura. */
internal var ocupadoDicho: String? = null

/** Qué apertura se dejó a medias con Atrás; se borra en cada apertura. */
internal var dejado: String? = null

/** Una línea en el registro. */
fun apuntar(texto: String) {
    Log.i("PlayerStream", texto)
}

/** Si no se guarda lo que se ve (historial privado). */
fun historialApagado(): Boolean = sinHistorialDePrueba || Ajustes.si("historial_privado")

/** Si hay alguna fuente que dé enlaces de ese tipo, o la obra [tmdb] tiene una copia en Local. */
fun hayEnlaces(tipo: String, tmdb: String? = null): Boolean =
    !Disponibles.sinFuentes(tipo) || tmdb != null && Addons.localActivo() && Disponibles.enLocal(tipo, tmdb)

/** El tipo MIME del vídeo según su formato ("mkv", "mp4"…); null si no se conoce. */
fun tipoPorFormato(formato: String?): String? = when (formato?.lowercase()) {
    "mkv", "matroska", "webm" -> "video/x-matroska"
    "mp4", "m4v", "mov" -> "video/mp4"
    "avi" -> "video/x-msvideo"
    "ts", "m2ts", "mpegts" -> "video/mp2t"
    else -> null
}

/** El tipo MIME del vídeo según la extensión de su nombre. */
fun tipoPorNombre(nombre: String): String? = tipoPorFormato(nombre.substringAfterLast('.', ""))

/** Lee [largo] bytes desde [desde] de las partes de Telegram puestas una tras otra. */
suspend fun leerDeTelegram(partes: List<MotorNativo.ParteTg>, desde: Long, largo: Int): ByteArray =
    withContext(Dispatchers.IO) {
        val out = ByteArrayOutputStream(maxOf(0, largo))
        var inicio = 0L
        var pos = desde
        val fin = desde + largo
        for (p in partes) {
            if (pos >= fin) break
            val finParte = inicio + p.tamano
            if (pos < finParte) {
                val n = minOf(fin, finParte) - pos
                val buf = ByteBuffer.allocateDirect(n.toInt())
                Grammers.leer(p.id, p.desde + (pos - inicio), n.toInt(), buf, 0)
                val bytes = ByteArray(n.toInt())
                buf.get(bytes)
                out.write(bytes)
                pos += n
            }
            inicio = finParte
        }
        out.toByteArray()
    }

/** Las partes de Telegram recortadas a lo que [visto] dice que es el contenido de cada una. */
fun partesVistas(partes: List<MotorNativo.ParteTg>, visto: Dentro.Visto): List<MotorNativo.ParteTg> =
    partes.mapIndexed { i, p ->
        val (desde, largo) = visto.tramos.getOrNull(i) ?: Pair(0L, p.tamano)
        MotorNativo.ParteTg(p.id, largo, p.desde + desde)
    }

/** Apunta en la entrada de un capítulo el proveedor con que sigue la serie y su puesto en él. */
fun apuntarProveedor(o: JSONObject, tmdb: String, temporada: Int?, episodio: Int?) {
    val proveedor = try { listaDeSeries.proveedor(tmdb) } catch (_: Exception) { return }
    o.put("prov", proveedor)
    if (temporada == null || episodio == null) return
    listaDeSeries.puestoEn(proveedor, tmdb, temporada, episodio)?.let { o.put("n", it) }
}

/**
 * Qué se ve al pulsar «Reproducir» y cómo se dice: una película, o en una serie el capítulo a
 * medias o el siguiente al último visto (por defecto, el primero).
 */
fun queVerDe(tipo: String, tmdb: String, titulo: String, idiomaOriginal: String?): Pair<QueVer, String?> {
    if (tipo != "serie") {
        val q = QueVer(tipo, tmdb, titulo, idiomaOriginal = idiomaOriginal)
        val a = q.avance
        return q to if (a != null && !a.visto && a.pos > 30.0) "Continuar" else null
    }
    val ultimo = Progreso.todo().firstOrNull { it.first.startsWith("tv/$tmdb:") }
    val cap = ultimo?.let { ReglasSeguir.capDe(it.first) }
    if (ultimo == null || cap == null) {
        val (t, e) = SerieSegun.de(tmdb)?.en?.lista?.firstOrNull() ?: Pair(1, 1)
        return QueVer(tipo, tmdb, titulo, t, e, idiomaOriginal) to null
    }
    val (t, e) = cap
    if (!ultimo.second.visto) return QueVer(tipo, tmdb, titulo, t, e, idiomaOriginal) to "Continuar ${t}x${"%02d".format(e)}"
    val segun = SerieSegun.de(tmdb)
    val (prov, orden) = Progreso.proveedorDe(ultimo.first)
    val (st, se) = segun?.siguienteTras(t, e, prov, orden) { a, b -> capVisto(tmdb, a, b, segun) }
        ?: if (segun == null) Pair(t, e + 1) else Pair(t, e)
    return QueVer(tipo, tmdb, titulo, st, se, idiomaOriginal) to "Ver ${st}x${"%02d".format(se)}"
}

/**
 * Ver [q]: busca sus enlaces y abre el primero que se pueda (si falla, los siguientes). Con
 * [elegir], o si no hay ninguno que abrir, enseña la lista para elegir.
 */
fun ver(app: App, q: QueVer, elegir: Boolean = false) {
    val vivo = Enlaces.enVivo(q.tipo, q.tmdb, q.temporada, q.episodio, emptySet())
    if (elegir) {
        listaDeEnlaces(app, q, vivo)
        return
    }
    Apertura.lanzar(app, "${q.rotulo}|${q.clave}") {
        val trabajo = currentCoroutineContext()[Job]
        val marca = Abriendo.poner(app, q.rotulo) { dejado = q.clave; trabajo?.cancel() }
        try {
            Abriendo.decir(marca, "Buscando enlaces…")
            val vale = { e: Enlace -> Enlaces.sePuedeAbrir(e, false, Enlaces.viaTorrent()) && !Enlaces.esMalo(e) }
            val lista = snapshotFlow { vivo.completa to vivo.enlaces.toList() }
                .first { (completa, enlaces) -> completa || enlaces.any(vale) }.second.filter(vale)
            if (lista.isEmpty()) {
                apuntar("Ver ${q.rotulo}: sin enlaces que abrir")
                Abriendo.quitar(app, marca)
                app.avisar("No se ha encontrado ningún enlace que abrir.", true)
                listaDeEnlaces(app, q, vivo)
                return@lanzar
            }
            if (!abrir(app, q, lista[0], lista.drop(1).take(4)) && dejado == null) {
                app.avisar(ocupadoDicho ?: "No se ha podido abrir: elige otro enlace.", true)
                listaDeEnlaces(app, q, vivo)
            }
        } finally {
            Abriendo.quitar(app, marca)
        }
    }
}

/** La lista de enlaces de [q], que se va llenando mientras los addons contestan; con [alElegir], el enlace elegido va ahí. */
private fun listaDeEnlaces(app: App, q: QueVer, vivo: Enlaces.EnVivo, alElegir: ((Enlace) -> Unit)? = null) {
    app.encima("enlace 0") { _ ->
        Dialogo(q.rotulo, 560f) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val lista = vivo.enlaces.toList()
                val estado = vivo.carga ?: if (lista.isEmpty()) "No hay enlaces." else null
                if (estado != null) Texto(estado, 13f, if (vivo.completa) Piel.ROJO else Piel.TENUE, maxLineas = 2)
                NavColumna(clave = "enlaces", separacion = 4.dp) {
                    lista.forEachIndexed { i, e ->
                        Enfocable("enlace $i", onClick = {
                            app.cerrarEncima()
                            if (alElegir != null) alElegir(e)
                            else Apertura.lanzar(app, "${q.rotulo}|${q.clave}|${e.clave}") { abrirSiguientesEnlaces(app, q, e, lista, i) }
                        }, alMenu = {
                            // Con el menú, el enlace se manda a la tele o se guarda en Local en vez de abrirse aquí.
                            app.cerrarEncima()
                            app.menu(q.rotulo, listOf(
                                App.Opcion("Enviar a la tele", Icons.Rounded.Cast) {
                                    EnTele.enviar(app, q, e, q.avance?.takeIf { !it.visto }?.pos ?: 0.0)
                                },
                                App.Opcion("Añadir a Local", Icons.Outlined.Download) {
                                    app.nav.alcance.launch { guardarEnLocal(Local, q, e, app) }
                                },
                            ))
                        }) { _ ->
                            Column(Modifier.padding(10.dp, 6.dp)) {
                                Texto(Enlaces.rotulo(e), 15f, Piel.TEXTO, traducir = false)
                                Texto(Enlaces.addonAPintar(e), 12f, Piel.TENUE, maxLineas = 1, traducir = false)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Los capítulos de la temporada de [q], sobre el vídeo: el elegido se abre con un enlace del addon de [actual]. */
private fun listaDeCapitulos(app: App, q: QueVer, actual: Enlace) {
    app.encima("capitulo ${q.episodio}") { _ ->
        val t = remember { mutableIntStateOf(q.temporada ?: 1) }
        val caps = remember { mutableStateOf<List<JSONObject>?>(null) }
        LaunchedEffect(t.intValue) { cargarCapitulos(q, caps, t) }
        val ficha = produceState(Tmdb.ficha("tv/${q.tmdb}")) { value = Tmdb.traer("tv/${q.tmdb}") ?: value }.value
        val temporadas = ficha?.optJSONArray("seasons")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
        Dialogo(q.titulo, 560f) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                NavFilaPartida(nombre = "temporadas", espacio = 8.dp) { temporadaChips(temporadas, t, q.tmdb, this) }
                if (caps.value == null) Texto("Cargando…", 13f, Piel.TENUE)
                NavColumna(clave = "capitulos", separacion = 4.dp) {
                    caps.value.orEmpty().forEach { c ->
                        val n = c.optInt("episode_number")
                        Enfocable("capitulo $n", onClick = {
                            app.cerrarEncima()
                            Apertura.lanzar(app, "${q.rotulo}|${t.intValue}x$n") { abrirCapitulo(app, q, n, actual, t) }
                        }) { _ ->
                            Texto("$n. ${c.optString("name")}", 15f, Piel.TEXTO, maxLineas = 1, traducir = false, modifier = Modifier.padding(10.dp, 6.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Abre [en] y, si no se abre, los [siguientes] por orden. Con [promover] se abre desde el vídeo
 * (sin cartel de «Cargando…»); [saltoAlCaer] es la posición en que seguir. true si se abrió uno.
 */
suspend fun abrir(
    app: App, q: QueVer, en: Enlace, siguientes: List<Enlace>,
    promover: Boolean = false, saltoAlCaer: Double? = null,
): Boolean {
    val trabajo = currentCoroutineContext()[Job]
    val marca = if (promover) null else Abriendo.poner(app, q.rotulo) { dejado = q.clave; trabajo?.cancel() }
    try {
        for (e in listOf(en) + siguientes) {
            if (abrirYa(app, q, e, marca, promover, saltoAlCaer)) return true
        }
        return false
    } finally {
        marca?.let { Abriendo.quitar(app, it) }
    }
}

/** Abre otro capítulo de la serie con un enlace del mismo addon que [actual], si lo hay. */
suspend fun abrirOtroCapitulo(app: App, q: QueVer, actual: Enlace, callado: Boolean): Boolean {
    val vivo = Enlaces.enVivo(q.tipo, q.tmdb, q.temporada, q.episodio, emptySet())
    val lista = snapshotFlow { vivo.completa to vivo.enlaces.toList() }
        .first { (completa, enlaces) -> completa || enlaces.any { it.addon == actual.addon } }.second
        .filter { Enlaces.sePuedeAbrir(it, true, Enlaces.viaTorrent()) }
    val mismos = lista.filter { it.addon == actual.addon }.ifEmpty { lista }
    if (mismos.isEmpty()) {
        if (!callado) app.avisar("No hay enlaces de ese capítulo.", true)
        return false
    }
    return abrir(app, q, mismos[0], mismos.drop(1).take(4), promover = true)
}

/** Lo que se cuenta mientras se abre: en el cartel si lo hay; si no, como aviso. */
internal fun abrirYaDecir(marca: Int?, callado: Boolean, app: App, delVideo: Boolean, texto: String) {
    if (callado) return
    if (marca != null && !delVideo) Abriendo.decir(marca, texto) else app.avisar(texto)
}

/** Abre ya el enlace [c]: consigue de dónde leerlo, lo sirve con el motor y lo pone en el reproductor. */
private suspend fun abrirYa(
    app: App, q: QueVer, c: Enlace, marca: Int?, delVideo: Boolean, saltoAlCaer: Double?,
): Boolean {
    abrirYaDecir(marca, false, app, delVideo, "Abriendo ${Enlaces.addonAPintar(c)}…")
    val motor = motorDeAhora()
    val deTelegram = Ref.ObjectRef<List<MotorNativo.ParteTg>?>()
    val torrent = Ref.ObjectRef<MotorTorrent.Abierto?>()
    val local = Ref.ObjectRef<CajaLocal.Lector?>()
    val usenet = Ref.ObjectRef<UsenetEnMotor.Puesto?>()
    val ace = Ref.ObjectRef<Any?>()
    val nombre = Ref.ObjectRef<String>().also { it.element = c.fichero }
    val formatoDentro = Ref.ObjectRef<String?>()
    val descomprimido = Ref.ObjectRef<Descomprimido?>()
    val url = Ref.ObjectRef<String>().also { it.element = c.url ?: "" }
    val delServer = Ref.ObjectRef<Servidor.Visto?>()
    val deNube = Ref.BooleanRef().also { it.element = c.nube != null }
    // Antes de ver de un Server ajeno con anuncios, el suyo; cerrado con Atrás, no se abre.
    val deServer = Servidor.es(c.url)
    Anuncios.viendoDelServer = false
    if (deServer && !withContext(Dispatchers.Main) { Anuncios.antesDelServer(app, c.url!!) }) {
        dejado = q.clave
        motor.cerrar()
        return false
    }
    return try {
        val tamano = withContext(Dispatchers.IO) {
            when {
                Bots.es(c) -> coroutineScope {
                    // Mientras el bot lo prepara, se va diciendo cada 3 s.
                    val avisando = launch(block = VerAbrirYaAvisando(marca, false, app, delVideo))
                    try {
                        val pedido = Bots.conseguir(c)
                        deTelegram.element = pedido.partes
                        pedido.nombre.takeIf { it.isNotEmpty() }?.let { nombre.element = it }
                    } finally {
                        avisando.cancel()
                    }
                }
                Local.es(c.url) -> {
                    val (lector, suNombre) = Local.abrir(c.url!!)
                    local.element = lector
                    nombre.element = suNombre
                }
                c.nzb != null && !c.viaNube -> usenet.element = UsenetEnMotor.abrirEnlace(c.nzb, c.servidores)
                c.torrent && Enlaces.viaTorrent() == ViaTorrent.PROPIO ->
                    torrent.element = MotorTorrent.abrir(c.magnet!!, c.indice, null, null, null,
                        { abrirYaDecir(marca, false, app, delVideo, it) })
                else -> {
                    val (direccion, suNombre) = Enlaces.direccion(c, false)
                    url.element = direccion
                    if (suNombre.isNotEmpty()) nombre.element = suNombre
                }
            }
            tamanoDeAbrirYa(motor, deTelegram, torrent, local, usenet, ace, nombre, formatoDentro,
                descomprimido, url, c, delServer, deNube)
        }
        val desde = saltoAlCaer ?: q.avance?.takeIf { !it.visto }?.pos ?: 0.0
        // Lo que ya tiene la ficha del título: sus detalles, el capítulo que sigue y los saltos de IntroDB.
        val deFicha = if (q.tipo == "serie") "tv/${q.tmdb}" else "movie/${q.tmdb}"
        val ficha = Tmdb.ficha(deFicha).takeIf { q.tipo != "archivo" }
        val cap = q.episodio?.let { e -> Tmdb.temporadaGuardada(q.tmdb, q.temporada ?: 1)?.optJSONArray("episodes")
            ?.let { a -> List(a.length()) { a.getJSONObject(it) } }?.firstOrNull { it.optInt("episode_number") == e } }
        val otro = if (q.temporada == null || q.episodio == null) null
            else SerieSegun.de(q.tmdb)?.takeIf { it.tiene(q.temporada, q.episodio) }?.despues(q.temporada, q.episodio)
        val saltos = ficha?.let { IntroDb.segmentos(Enlaces.imdbDe(deFicha), q.temporada, q.episodio) }.orEmpty()
        val sesion = SesionVideo(
            url = motor.direccion,
            titulo = q.rotulo,
            desdeSeg = desde,
            desdeDado = saltoAlCaer != null,
            idiomaOriginal = q.idiomaOriginal,
            saltos = saltos.mapValues { Pair(listOf(it.value), false) },
            siguiente = otro?.let { (t, e) -> q.copy(temporada = t, episodio = e) }
                ?.let { sig -> SiguienteCapitulo(sig.rotulo, { abrirOtroCapitulo(app, sig, c, false); null }) },
            detalles = ficha?.let { f ->
                DetallesVideo(
                    titulo = q.titulo,
                    logo = Tmdb.logoYa(deFicha),
                    capitulo = q.episodio?.let { e -> "Temporada ${q.temporada} · Capítulo $e" + (cap?.optString("name")?.takeIf { it.isNotEmpty() }?.let { n -> " · $n" } ?: "") },
                    sinopsis = cap?.optString("overview")?.ifEmpty { null } ?: f.optString("overview"),
                    nota = f.optDouble("vote_average").takeIf { it > 0 },
                )
            },
            capitulos = if (q.temporada != null) ({ listaDeCapitulos(app, q, c) }) else null,
            enlaces = {
                listaDeEnlaces(app, q, Enlaces.enVivo(q.tipo, q.tmdb, q.temporada, q.episodio)) { otro ->
                    Apertura.lanzar(app, "${q.rotulo}|${q.clave}|${otro.clave}") { ponerVideoSesion(app, q, otro) }
                }
            },
            alProgreso = { pos, dur -> if (!historialApagado()) Progreso.poner(q, pos, dur, c) },
            alVisto = { if (!historialApagado()) Progreso.visto(q) },
            alPosicion = { pos, dur -> if (!historialApagado()) { Seguimiento.alVer(q.clave, pos, dur); if (pos > 30.0) Progreso.apuntarPosicion(q, pos, dur, c) } },
            alPausa = { pos, pausa, dur -> if (!historialApagado()) Seguimiento.alPausa(q.clave, pausa, pos, dur) },
            subsDeAddons = { idioma ->
                LoElegido.subsFuera = emptyList()
                app.nav.alcance.launch(Dispatchers.IO) {
                    try {
                        LoElegido.subsFuera = Subtitulos.de(q.tipo, q.tmdb, q.temporada, q.episodio, nombre.element, tamano, idioma, Enlaces.subsPropios(c))
                    } catch (e: Exception) {
                        apuntar("Subtítulos de ${q.rotulo}: ${e.message}")
                    }
                }
            },
            enviarATele = { EnTele.enviar(app, q, c, app.video?.sesion?.posicionAhora ?: desde) },
            estadoMotor = { motor.estado() },
            fichero = nombre.element,
            tamanoBytes = tamano,
            esperaLarga = deTelegram.element != null || torrent.element != null || usenet.element != null,
        )
        withContext(Dispatchers.Main) {
            app.reproducir(sesion.url, sesion.titulo, tamano, null, sesion.esperaLarga, motor, sesion)
        }
        apuntar("Ver ${q.rotulo}: abierto con ${Enlaces.addonAPintar(c)}")
        true
    } catch (e: CancellationException) {
        motor.cerrar()
        throw e
    } catch (e: Exception) {
        motor.cerrar()
        Enlaces.apuntarFallo(c, e, false)
        apuntar("Ver ${q.rotulo}: ${Enlaces.addonAPintar(c)} no se abre (${e.message})")
        abrirYaDecir(marca, false, app, delVideo, "No se abre: ${e.message ?: "?"}")
        false
    }
}

/** El cartel «Cargando…» de una apertura, con lo que va diciendo. */
@Composable
internal fun PantallaAbriendo(app: App, s: String, capa: Capa) {
    // Un cartel que ya no es el de ahora se cierra en cuanto vuelve a estar encima.
    if (!Abriendo.esLaDeAhora(capa)) LaunchedEffect(capa) { VerPantallaAbriendoCollector(app, capa).invoke(this) }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
            Texto(s, 18f, Piel.TEXTO, FontWeight.Bold, traducir = false)
            Texto(Abriendo.texto.ifEmpty { "Cargando…" }, 14f, Piel.TENUE)
            // Pasado un momento aparece el botón de dejar de abrir.
            val conBoton = remember { mutableStateOf(false) }
            LaunchedEffect(Unit) { mostrarBotonTrasEspera(conBoton) }
            if (conBoton.value) Boton("Cancelar", { app.cerrarEncima() }, Icons.Filled.Close, Estilo.CONTORNO)
        }
    }
}

/** Pone en el reproductor lo que sirve [motor] en [url] (o por fuera, si así se ha elegido). */
internal fun App.reproducir(
    url: String,
    titulo: String,
    tamano: Long,
    estado: (() -> Map<*, *>)?,
    esperaLarga: Boolean,
    motor: MotorNativo,
    sesion: SesionVideo = SesionVideo(
        url,
        titulo,
        estadoMotor = estado ?: { motor.estado() },
        fichero = titulo,
        tamanoBytes = tamano,
        esperaLarga = esperaLarga,
    ),
) {
    Trailer.liberarDeFondo()
    // El motor del vídeo anterior se cierra, salvo que sea este mismo.
    video?.motor?.takeIf { it !== motor }?.cerrar()
    if (conReproductorExterno()) {
        // Con reproductor externo, el enlace se ofrece a otra app.
        actividad?.let { actividad ->
            try {
                // Any failure to open the chooser is swallowed, so the video below is still
                // recorded as open.
                actividad.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse(url), "video/*")
                            .putExtra("title", titulo),
                        titulo
                    )
                )
            } catch (e: Throwable) {
            }
        }
        // Set in both branches, so video always holds this session and engine after the call.
        video = VideoAbierto(sesion, motor, true)
    } else {
        video = VideoAbierto(sesion, motor)
    }
}
