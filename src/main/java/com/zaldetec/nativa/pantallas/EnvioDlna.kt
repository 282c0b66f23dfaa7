package com.zaldetec.nativa.pantallas

import android.app.Activity
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Un envío a una tele DLNA: el archivo tal cual (con las pistas elegidas puestas de fábrica si
 * se puede), o convertido en continuo por este móvil, con sus subtítulos y su mando.
 */
object EnvioDlna {
    /** Lo que se está enviando: a qué tele, qué y desde dónde. */
    class Envio(
        val app: App,
        val ctx: Activity,
        val t: EnTeleDlna.TeleDlna,
        val q: QueVer,
        val e: Enlace,
        val directo: String?,
        val clave: String,
    )

    /** El archivo puede ir tal cual con lo elegido; [subs] es la dirección de los subtítulos aparte. */
    class TalCual(val subs: String?)

    /** Unos subtítulos del propio archivo, sacados para la tele. */
    class SubsArchivo(val idioma: String, val rango: Int)

    val l get() = LoElegido

    /** El envío en curso, si lo hay. */
    @Volatile var ahora: Envio? = null

    // La dirección del motor que sirve el vídeo del envío en curso.
    @Volatile private var fuente: String? = null

    /** Qué subtítulos hay elegidos: "ninguno", "archivo" o "addon". */
    fun subTipo(): String = l.ahora?.subTipo ?: "ninguno"

    /** Manda lo que se está viendo a la tele DLNA [t], desde [pos] segundos. */
    fun enviar(app: App, t: EnTeleDlna.TeleDlna, q: QueVer, e: Enlace, pos: Double, directoElegido: Boolean, ligero: Boolean) {
        val act = app.actividad ?: return
        val v = app.video ?: run { app.avisar("No hay ningún vídeo puesto para enviar.", true); return }
        fuente = v.motor.direccion
        app.nav.alcance.launch(Dispatchers.Main) {
            val url = withContext(Dispatchers.IO) { Retransmisor.abrir(act, v.motor.direccion, Retransmisor.tipoDe(e.fichero), null) }
            if (url == null) {
                app.avisar("Este móvil no está en una red de casa (wifi o cable): así no se puede enviar.", true)
                return@launch
            }
            val directo = if (directoElegido) Enlaces.direccionFinal(e) else null
            val en = Envio(app, act, t, q, e, directo, "dlna:${t.ip}")
            ahora = en
            val posMs = (pos * 1000).toLong()
            app.avisar("Enviando a ${t.nombre}…")
            if (ligero) envioDlnaEnviar1(en, posMs)
            else enviarTalCual(app, t, directoElegido, directo, en, url, posMs, directo != null)
        }
    }

    /**
     * ¿Puede ir el archivo tal cual con el audio y los subtítulos elegidos? Si sí, deja puestos en
     * el retransmisor los parches que los marcan de fábrica.
     */
    suspend fun talCual(app: App): TalCual? = withContext(Dispatchers.IO) {
        val url = fuente ?: return@withContext null
        val querido = l.audios.getOrNull(l.audioQuerido)
        if (querido != null && ReglasDlna.audio(querido.formato, true) != ReglasDlna.Audio.TAL_CUAL) return@withContext null
        val cab = PistasArchivo.leer(IndiceMkv.porHttp(url)) ?: return@withContext null
        val norma = EnvioDlnaEmpezarSubs11()
        val audio = if (l.audioQuerido < 0) null
            else PistasArchivo.cual(cab.audios, l.audios.map { it.idioma to it.formato }, l.audioQuerido, norma) ?: return@withContext null
        val el = l.ahora
        val sub = if (subTipo() == "archivo" && el != null) {
            val i = l.subs.indexOfFirst { it.grupo == el.subGrupo && it.indice == el.subIndice }
            val cual = PistasArchivo.cual(cab.subs, l.subs.map { it.idioma to it.formato }, i, norma) ?: return@withContext null
            if (PistasArchivo.deImagen(cab.subs[cual].codec)) return@withContext null
            cual
        } else null
        Retransmisor.parches = PistasArchivo.parches(cab, audio, sub)
        TalCual(if (subTipo() == "addon") srt(app) else null)
    }

    /** Como antes de poder elegir pistas: en continuo si hace falta convertir; si no, tal cual. */
    suspend fun comoAntes(en: Envio, url: String, posMs: Long, directoElegido: Boolean, conDirecto: Boolean) {
        Retransmisor.parches = emptyList()
        val modo = ReglasDlna.audio(l.audios.getOrNull(l.audioQuerido)?.formato, true)
        if (ReglasDlna.camino(conDirecto && directoElegido, subTipo(), Retransmisor.activo, modo) == ReglasDlna.Camino.CONTINUO &&
            ReglasDlna.otroAudio(l.audios.size, l.audioQuerido, ReglasDlna.deFabrica(l.audios.map { it.porDefecto })))
            envioDlnaComoAntes2(en, posMs, url, directoElegido)
        else enviarDeSiempre(en, url, posMs, directoElegido)
    }

    /** El envío de siempre: la dirección a la tele, y según salga, el mando o el plan B. */
    suspend fun enviarDeSiempre(en: Envio, url: String, posMs: Long, directoElegido: Boolean, cual: TalCual? = null) =
        salidaDlna(cual, en.app, en.t, if (directoElegido) en.directo else null, url, Retransmisor.tipoDe(en.e.fichero),
            en.q, posMs, directoElegido, en.clave, en, en.e)

    /**
     * Convierte en este móvil y lo manda en continuo desde [posMs] ([recodificar]: también el
     * vídeo, más ligero). Con [primera], abre el mando. Falso si no se pudo.
     */
    suspend fun mandarContinuo(en: Envio, posMs: Long, primera: Boolean, recodificar: Boolean = false): Boolean {
        if (ahora != en) return false
        val querido = l.audios.getOrNull(l.audioQuerido)
        val modo = ReglasDlna.audio(querido?.formato, true)
        if (modo == ReglasDlna.Audio.NO) return false
        val aviso: (String) -> Unit = { m -> en.app.nav.alcance.launch(Dispatchers.Main) { envioDlnaMandarContinuoAviso(en.app, m) } }
        val url = withContext(Dispatchers.IO) { envioDlnaMandarContinuoU(en, posMs, querido, modo, recodificar, aviso) } ?: return false
        val subs = envioDlnaConvertidoSubs1(en.app, posMs)
        val ok = enviarDlna(en.t, subs, 0L, false, ReglasDlna.TIPO_CONTINUO, url, en.q.rotulo, ReglasDlna.PERFIL_CONTINUO, sinSubs(en.app))
        if (!ok) return false
        EnTeleDlna.continuoDesdeMs = posMs
        EnTeleDlna.continuoDurMs = Retransmisor.duracionMs
        MandoTele.forma = ReglasEnvio.Forma.RETRANSMITIDO
        if (primera) withContext(Dispatchers.Main) { envioDlnaMandarContinuoSalida(en.app, en) }
        return true
    }

    /** Plan B: convertido (y más ligero) en este móvil. */
    suspend fun convertido(en: Envio, posMs: Long) {
        if (!mandarContinuo(en, posMs, true, recodificar = true) && ahora == en) {
            withContext(Dispatchers.Main) { envioDlnaConvertido21(en.app, "No se ha podido convertir este vídeo en el móvil.") }
            en.rendido()
        }
    }

    /** La tele pidió el vídeo pero no lo pone: se ofrece convertirlo; si no, se para. */
    fun noVa(en: Envio, posMs: Long) {
        en.app.nav.alcance.launch(Dispatchers.Main) {
            EnTeleLigero.preguntar(en.app, true,
                { en.app.nav.alcance.launch { envioDlnaNoVa(en, posMs) } },
                { en.app.nav.alcance.launch(Dispatchers.IO) { envioDlnaNoVa2(en) } })
        }
    }

    /** La tele no ha llegado a pedir el vídeo: se para y se avisa. */
    fun noPide(en: Envio) {
        en.app.nav.alcance.launch(Dispatchers.Main) {
            en.app.avisar("${en.t.nombre} no ha pedido el vídeo: mira que esté en la misma wifi que este móvil.", true)
        }
        en.app.nav.alcance.launch(Dispatchers.IO) { envioDlnaNoPide(en) }
    }

    /** Lo que el mando de la tele puede hacer con este envío. */
    fun mando(en: Envio): EnTeleDlna.Mando = EnTeleDlna.Mando(
        audios = { PistasTele.audios() },
        subs = { PistasTele.subs(true, true) },
        poner = { p -> envioDlnaMando3(en, p) },
        irAntes = { ms -> envioDlnaMando5(en, ms) },
        irContinuo = { ms -> envioDlnaMando4(en, ms) },
    )

    /** Cambia la pista y vuelve a mandar el vídeo donde iba. El error, o null. */
    suspend fun ponerPista(en: Envio, p: PistaTele): String? {
        if (!PistasTele.elegir(p.clave)) return "No se ha podido cambiar en la tele."
        val pos = EnTeleDlna.estadoT(en.t)?.first ?: return "La tele no contesta."
        return if (cambiar(en, pos, true)) null else "No se ha podido cambiar en la tele."
    }

    /** Vuelve a mandar el vídeo en [posMs] con lo que haya elegido ahora. */
    suspend fun cambiar(en: Envio, posMs: Long, saltoYa: Boolean): Boolean {
        val cual = talCual(en.app)
        val modo = ReglasDlna.audio(l.audios.getOrNull(l.audioQuerido)?.formato, true)
        if (cual == null && ReglasDlna.camino(false, subTipo(), Retransmisor.activo, modo) == ReglasDlna.Camino.CONTINUO)
            return mandarContinuo(en, posMs, false)
        if (cual == null) Retransmisor.parches = emptyList()
        val url = envioDlnaCambiar2(en) ?: return false
        val subs = cual?.subs ?: if (subTipo() == "ninguno") null else srt(en.app, 0, false)
        val ok = enviarDlna(en.t, subs, posMs, saltoYa, Retransmisor.tipoDe(en.e.fichero), url, en.q.rotulo, ReglasDlna.PERFIL, sinSubs(en.app))
        if (ok) EnTeleDlna.continuoDesdeMs = null
        return ok
    }

    /** El salto del mando: si la tele no salta sola, se le vuelve a mandar desde ahí. */
    suspend fun alIr(en: Envio, ms: Long): Boolean {
        if (EnTeleDlna.continuoDesdeMs != null) return false
        if (withContext(Dispatchers.IO) { EnTeleDlna.seekSoap(en.t, ms) }) return true
        if (!envioDlnaRecargarEnOk(en, ms)) envioDlnaRecargarEn(en)
        return true
    }

    /** Con todos los subtítulos del archivo ya sacados, se vuelve a mandar donde va la tele. */
    suspend fun recargarConTodos(en: Envio, a: SubsArchivo) {
        val pos = EnTeleDlna.estadoT(en.t)?.first ?: return
        apuntar("DLNA: subtítulos del archivo ${a.idioma}, ya todos: otra vez desde ${pos / 1000} s")
        if (!cambiar(en, pos, true)) envioDlnaRecargarEn(en)
    }

    /** Tras un salto más allá de los subtítulos sacados, se vuelve a mandar desde donde va la tele. */
    suspend fun recargarPorSalto(en: Envio, a: SubsArchivo) {
        val pos = EnTeleDlna.estadoT(en.t)?.first ?: return
        apuntar("DLNA: salto fuera de los subtítulos ${a.idioma}: otra vez desde ${pos / 1000} s")
        if (!cambiar(en, pos, true)) envioDlnaRecargarEn(en)
    }

    /** Los subtítulos de texto [rango] del idioma [idioma] del propio archivo, en SRT. */
    fun subsDelArchivo(idioma: String, rango: Int): ByteArray? {
        val url = fuente ?: return null
        val norma = EnvioDlnaEmpezarSubs11()
        return IndiceMkv.srt(IndiceMkv.porHttp(url), idioma, rango, norma)
            ?: IndiceMp4.srt(IndiceMkv.porHttp(url), idioma, rango, norma)
    }

    /** Qué hacer si la tele no acepta los subtítulos: avisar. */
    fun sinSubs(app: App): () -> Unit = { app.nav.alcance.launch(Dispatchers.Main) { com.zaldetec.nativa.pantallas.sinSubs(app) } }

    /** Qué hacer si el móvil no puede convertir: soltar el envío. */
    fun rendido(en: Envio): () -> Unit = { en.app.nav.alcance.launch(Dispatchers.Main) { en.rendido() } }

    /** Los primeros bytes del vídeo del envío (así el motor ya lo tiene a mano). */
    suspend fun cabecera(): ByteArray = withContext(Dispatchers.IO) {
        fuente?.let { EnTeleAirPlay.cabecera(it) } ?: ByteArray(0)
    }
}
