/*
 * Saves a tiny PNG under files/local/imagenes, named by the SHA-1 of its URL, then starts the app
 * and asks Coil's singleton loader for that URL. Nothing listens on the URL's port, so a success
 * whose width matches the saved image shows the file was read from disk.
 */
package com.zaldetec.nativa.ui

import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.zaldetec.nativa.pantallas.AppEnMarcha
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO

/** MainActivity's image loader hands the images saved for offline use (LocalFichas) from disk, without the network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class ImagenesGuardadasTest {
    /**
     * Each test starts its own app, so the running one is dropped afterwards.
     */
    @After fun fin() = AppEnMarcha.olvidar()

    @Test
    fun imagenSinConexion() {
        // Nothing listens on port 9: only the saved copy can answer.
        val url = "http://127.0.0.1:9/cartel.png"
        // A 3×2 image, so a width of 3 later identifies this very file.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Lowercase hex, two digits per byte, so 20 bytes give a 40-character name; a byte of 10
        // becomes "0a". The loader must compute the same name to find the file.
        val clave = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        File(RuntimeEnvironment.getApplication().filesDir, "local/imagenes").apply { mkdirs() }.resolve("$clave.img").writeBytes(png)
        // Started only after the file exists, so the loader queried below is the one the started
        // app provides.
        AppEnMarcha()
        val r = runBlocking {
            SingletonImageLoader.get(PlatformContext.INSTANCE).execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(url).build())
        }
        // The result's text is the failure message, so an error result shows its cause.
        assertTrue("$r", r is SuccessResult)
        assertEquals(3, (r as SuccessResult).image.width)
    }
}
