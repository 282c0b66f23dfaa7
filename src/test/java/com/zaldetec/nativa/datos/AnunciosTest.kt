package com.zaldetec.nativa.datos

import com.zaldetec.nativa.ui.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** El tiempo que se ve de un Server ajeno (el que pide su anuncio) cuenta solo mientras se ve de él. */
@RunWith(RobolectricTestRunner::class)
class AnunciosTest {
    @Test fun soloCuentaLoVistoDeUnServerAjeno() {
        Banco.almacenLimpio()
        assertTrue(Banco.correr { Anuncios.antesDelServer(App(null), "https://otro.example/a/x1/manifest.json") })
        assertTrue(Anuncios.viendoDelServer)
        Anuncios.tic(60_000)
        assertEquals("60000", Aparato.texto("anuncio_server_ms", "0"))
        Anuncios.viendoDelServer = false
        Anuncios.tic(60_000)
        assertEquals("60000", Aparato.texto("anuncio_server_ms", "0"))
    }
}
