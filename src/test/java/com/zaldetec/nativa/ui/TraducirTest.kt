package com.zaldetec.nativa.ui

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Traducir follows the app's language setting, in the app started as MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class TraducirTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** Lists are joined with the language's own «and»; a text with no table entry stays as written. */
    @Test
    fun listasSegunElIdioma() {
        AppEnMarcha()
        val l = listOf("Acción", "Drama", "Acción", "Terror")
        Ajustes.poner("idioma_app", "es-ES")
        assertEquals("Acción, Drama y Terror", Traducir.lista(l))
        assertEquals("Hola", Traducir.t("Hola"))
        Ajustes.poner("idioma_app", "en-US")
        assertEquals("Acción, Drama, and Terror", Traducir.lista(l))
        Ajustes.poner("idioma_app", "fr-FR")
        assertEquals("Acción, Drama et Terror", Traducir.lista(l))
        Ajustes.poner("idioma_app", "ja-JP")
        assertEquals("Acción、Drama", Traducir.lista(l.take(2)))
    }
}
