/*
 * Packs two objects and two Ints into a two-argument composable callable. Given a Composer and an
 * Int, invoke forwards them to one of five content functions chosen by classId:
 * guiaTvDirectoBoton, catalogue settings, general settings, the collection editor or piezasLambda.
 * Two constructors fix the id, 2 for settings and 1 for catalogue settings. The third takes the id
 * from the caller for the remaining branches. In every branch the stored Ints go in as
 * primerEntero then segundoEntero, ahead of the composer.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.pantallas.ajustesCatalogoLambda
import com.zaldetec.nativa.pantallas.ajustesLambda
import com.zaldetec.nativa.pantallas.editorColeccionLambda
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.piezasLambda

// Composable lambda #13
class GuiaTvLambda13 : Function2<Any?, Any?, Any?> {
    /**
     * Any id other than 0 to 3 runs the else branch, which expects a Modifier and a two-argument
     * content function.
     */
    @JvmField val classId: Int

    @JvmField val primerEntero: Int

    @JvmField val primero: Any?

    @JvmField val segundo: Any?

    @JvmField val segundoEntero: Int

    /**
     * numero goes to primerEntero and cambios to segundoEntero. Branch 2 reads the title from
     * primero and the callback from segundo.
     */
    constructor(numero: Int, cambios: Int, titulo: String, funcion: Function1<*, *>) {
        this.classId = 2
        this.primerEntero = numero
        this.primero = titulo
        this.segundo = funcion
        this.segundoEntero = cambios
    }

    /**
     * Same Int mapping as above, but primero holds the Catalogo that branch 1 casts.
     */
    constructor(catalogo: Catalogo, numero: Int, funcion: Function1<*, *>, cambios: Int) {
        this.classId = 1
        this.primero = catalogo
        this.primerEntero = numero
        this.segundo = funcion
        this.segundoEntero = cambios
    }

    constructor(primero: Any?, segundo: Any?, numero: Int, cambios: Int, classId: Int) {
        this.classId = classId
        this.primero = primero
        this.segundo = segundo
        this.primerEntero = numero
        this.segundoEntero = cambios
    }

    /**
     * A value of the wrong type in primero or segundo makes its cast throw before any content
     * function is called.
     */
    override operator fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = when (classId) {
        0 -> {
            val app = primero as App
            val abierto = segundo as DirectoAbierto
            val composer = p1 as Composer?
            val intValue = p2 as Int
            guiaTvDirectoBoton(app, abierto, primerEntero, segundoEntero, composer, intValue)
        }
        1 -> {
            val catalogo = primero as Catalogo
            val funcion = segundo as Function1<*, *>
            val composer = p1 as Composer?
            val intValue = p2 as Int
            ajustesCatalogoLambda(catalogo, primerEntero, funcion, segundoEntero, composer, intValue)
        }
        2 -> {
            val titulo = primero as String
            val funcion = segundo as Function1<*, *>
            val composer = p1 as Composer?
            val intValue = p2 as Int
            ajustesLambda(primerEntero, titulo, funcion, segundoEntero, composer, intValue)
        }
        3 -> {
            val app = primero as App
            val conf = segundo as ColeccionConf
            val composer = p1 as Composer?
            val intValue = p2 as Int
            editorColeccionLambda(app, conf, primerEntero, segundoEntero, composer, intValue)
        }
        else -> {
            val modifier = primero as Modifier
            val contenido = segundo as Function2<*, *, *>
            val composer = p1 as Composer?
            val intValue = p2 as Int
            piezasLambda(modifier, contenido, primerEntero, segundoEntero, composer, intValue)
        }
    }
}
