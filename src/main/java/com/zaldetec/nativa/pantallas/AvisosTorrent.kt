/*
 * Shows three notices as overlays through app.encima, each built from a Dialogo holding a
 * NavColumna of text and a NavFila of buttons. The two Ace Stream notices return straight away.
 * Their main button closes the overlay first and then tries to hand off to another app. If there
 * is no activity, or the hand-off returns false, it falls back to app.avisar. The torrent notice
 * suspends its caller until the user picks an answer, which reaches the caller through a
 * CompletableDeferred. It is wrapped in AvisoUnaVez, which reads and writes the "aviso_torrents"
 * setting.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.motor.AvisoUnaVez
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.LocalMedidas as localMedidas
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Avisos de reproducción (torrents y Ace Stream) con los diálogos propios de la app.

/**
 * Avisa de que hace falta la app de Ace Stream para ver el enlace y ofrece abrir la tienda.
 */
internal fun avisoAceNoInstalada(app: App) {
    app.encima("Abrir la tienda") {
        // The text width is the dialog width from anchoDialogo(520f) minus 60 dp. For example, if
        // that call gave 520, the text would be 460 dp wide.
        val er = localMedidas.current
        Dialogo("Ace Stream", 520f) {
            NavColumna(nombre = "aviso ace", espacio = 14.dp) {
                Texto(
                    "Para ver este enlace hace falta la app Ace Stream.",
                    15f,
                    Piel.TEXTO,
                    modifier = Modifier.width((er.anchoDialogo(520f) - 60f).dp),
                )
                Nota("Instálala desde su página oficial y vuelve a intentarlo. Web: acestream.org")
                NavFila(nombre = "botones", espacio = 12.dp) {
                    // remember(app) keeps the same click lambda across recompositions while app
                    // stays the same. The overlay is closed before the store is tried, so the
                    // dialog is gone whether the store opens or the fallback notice appears.
                    Boton("Abrir la tienda", remember(app) {
                        {
                            app.cerrarEncima()
                            val a = app.actividad
                            // The check short-circuits: with no activity, abrirTienda is never
                            // called. Otherwise a false result from abrirTienda means nothing
                            // could open the store.
                            if (a == null || !AceStream.abrirTienda(a, app.tv)) {
                                // sin app con qué abrir la tienda
                                app.avisar(
                                    "No hay con qué abrir la tienda en este dispositivo: " +
                                        "busca «Ace Stream» en su web oficial.",
                                    true,
                                )
                            }
                        }
                    }, Icons.Default.OpenInNew, Estilo.ROSA)
                    Boton("Cerrar", remember(app) { { app.cerrarEncima() } }, Icons.Default.Close, Estilo.TENUE)
                }
            }
        }
    }
}

/**
 * Avisa de que la app de Ace Stream pide su cuenta Premium para ver sus enlaces en otros
 * reproductores y ofrece abrir el enlace en ella.
 */
internal fun avisoAcePremium(app: App, ref: AceStream.Ref) {
    app.encima("Abrir en Ace Stream") {
        val er = localMedidas.current
        Dialogo("Ace Stream", 520f) {
            NavColumna(nombre = "aviso ace premium", espacio = 14.dp) {
                Texto(
                    "La app de Ace Stream pide su cuenta Premium para ver sus enlaces en otros reproductores.",
                    15f,
                    Piel.TEXTO,
                    modifier = Modifier.width((er.anchoDialogo(520f) - 60f).dp),
                )
                Nota("Se puede ver gratis en la app de Ace Stream con «Ace Player».")
                NavFila(nombre = "botones", espacio = 12.dp) {
                    // ref is also a key of remember, so a different link rebuilds the handler
                    // instead of reusing one that opens the old ref.
                    Boton("Abrir en Ace Stream", remember(app, ref) {
                        {
                            app.cerrarEncima()
                            val a = app.actividad
                            // Same fallback as the store button: a missing activity or a false
                            // result from abrirEnSuApp leads to the error notice.
                            if (a == null || !AceStream.abrirEnSuApp(a, ref)) {
                                app.avisar("No se ha podido abrir la app de Ace Stream.", true)
                            }
                        }
                    }, Icons.Default.OpenInNew, Estilo.ROSA)
                    Boton("Cerrar", remember(app) { { app.cerrarEncima() } }, Icons.Default.Close, Estilo.TENUE)
                }
            }
        }
    }
}

/**
 * Muestra una única vez el aviso de torrents sin debrid. El diálogo da `true` con «Entendido»
 * y `false` al cerrarlo o al ir a los ajustes de torrents.
 */
internal suspend fun avisoTorrent(app: App): Boolean {
    // The first lambda is read as the seen flag and the second records the flag as true. The value
    // from pasar is returned unchanged, and the block below produces the user's answer.
    return AvisoUnaVez(
        visto = { Ajustes.si("aviso_torrents") },
        apuntar = { Ajustes.poner("aviso_torrents", true) },
    ).pasar {
        // The deferred is the only link between the overlay callbacks and this coroutine. complete
        // only takes effect once, so later calls are ignored and the first answer stands.
        val r = CompletableDeferred<Boolean>()
        // The overlay is opened on the Main dispatcher. withContext returns once it is shown, and
        // the wait happens afterwards.
        withContext(Dispatchers.Main) {
            // alCerrar completes with false, so dismissing the dialog without pressing a button
            // still resumes the caller.
            app.encima("Entendido", alCerrar = { r.complete(false) }) {
                val er = localMedidas.current
                Dialogo("Torrents sin debrid", 520f) {
                    NavColumna(nombre = "aviso torrents", espacio = 14.dp) {
                        Texto(
                            "Mientras ves un torrent, tu dispositivo también comparte trozos del vídeo" +
                                " con otras personas. Usa solo contenido que tengas derecho a ver.",
                            15f,
                            Piel.TEXTO,
                            modifier = Modifier.width((er.anchoDialogo(520f) - 60f).dp),
                        )
                        NavFila(nombre = "botones", espacio = 12.dp) {
                            Boton("Entendido", remember(r, app) {
                                {
                                    // The answer is completed before cerrarEncima. If closing runs
                                    // alCerrar, its false is ignored because true was set first.
                                    r.complete(true)
                                    app.cerrarEncima()
                                }
                            }, Icons.Default.Check, Estilo.ROSA)
                            Boton("Ajustes de torrents", remember(r, app) {
                                {
                                    // The answer is false, and only after the overlay closes do
                                    // the playback settings open at the torrents entry.
                                    r.complete(false)
                                    app.cerrarEncima()
                                    abrirAjustes(app, "reproduccion", "Torrents sin debrid")
                                }
                            }, Icons.Default.Settings, Estilo.TENUE)
                        }
                    }
                }
            }
        }
        // Suspends until one of the three paths completes r: Entendido, the settings button or
        // closing the dialog.
        r.await()
    }
}
