/*
 * VerLambda7 packs seventeen two-argument bodies into one Function2 class, and `caso` picks which
 * one runs on each call. Every body casts the four captured values and both call arguments to the
 * types its target function takes, then forwards the call and returns that function's result. Only
 * case 3 skips the Composer and Int pair. A value whose type does not fit the chosen case fails
 * with ClassCastException when the function is invoked, not when it is built.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.AlSalir
import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CompletableDeferred
import android.content.Context
import kotlin.jvm.internal.Ref

// Función de dos argumentos con cuatro valores capturados; `caso` elige el cuerpo.
// `app` no siempre guarda la App: en algunos casos lleva otro valor capturado.
class VerLambda7(private val num0: Any?, private val app: Any?, private val num1: Any?, private val num2: Any?, private val caso: Int) : Function2<Any?, Any?, Any?> {
    /**
     * App comes first here but is stored in the second slot. For example, VerLambda7(app, a, b, c,
     * 5) keeps num0 = a, app = app, num1 = b, num2 = c.
     */
    constructor(app: App, num0: Any?, num1: Any?, num2: Any?, caso: Int) : this(num0, app, num1, num2, caso)

    /**
     * App comes last here and still lands in the `app` slot, so cases such as 1 and 16 read it
     * from the same place.
     */
    constructor(num0: Any?, num1: Any?, num2: Any?, app: App, caso: Int) : this(num0, app, num1, num2, caso)

    /**
     * Cases 0 to 15 are matched exactly, and any other `caso` value, negative ones included, runs
     * the final body.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (caso) {
        0 -> filaEnlaceLocal(num0 as Enlace, app as App, num1 as Local, num2 as QueVer, p1 as Composer, p2 as Int)
        1 -> AjustesPreguntarAlSalir.contenidoAviso(num0 as AlSalir.Aviso, num1 as Medidas, num2 as CompletableDeferred<*>, app as App, p1 as Composer, p2 as Int)
        2 -> filaHallado(num0 as List<*>, num1 as Hallado, num2 as Tira, app as App, p1 as Composer, p2 as Int)
        // This case takes p1 as an Int and p2 as a String, unlike the Composer and Int pair the
        // other cases take.
        3 -> elegirOpcionCatalogo(num0 as ConfCatalogos, num1 as Catalogo, num2 as String, app as App, p1 as Int, p2 as String)
        4 -> listaConfCatalogos(num0 as List<*>, num1 as ConfCatalogos, num2 as ArrayList<*>, app as App, p1 as Composer, p2 as Int)
        5 -> contenidoAjustesEstados(app as App, num0 as MutableState<*>, num1 as MutableState<*>, num2 as MutableState<*>, p1 as Composer, p2 as Int)
        6 -> contenidoCopia(app as App, num0 as Copia, num1 as Context, num2 as String, p1 as Composer, p2 as Int)
        7 -> contenidoMantenimiento(app as App, num0 as Context, num1 as Mantenimiento, num2 as String, p1 as Composer, p2 as Int)
        8 -> filaSeguimiento(num0 as String, app as App, num1 as String, num2 as Function0<*>, p1 as Composer, p2 as Int)
        9 -> contenidoTelegram(num0 as String, app as App, num1 as List<*>, num2 as List<*>, p1 as Composer, p2 as Int)
        // In this case and in cases 11, 14 and 15 the `app` slot holds a Catalogo, a MutableState,
        // a List or a MutableIntState, never the App.
        10 -> contenidoCompartida(num0 as ColeccionConf, app as Catalogo, num1 as Compartir.Leida, num2 as String, p1 as Composer, p2 as Int)
        11 -> ComposableSingletons_AjustesKt.contenidoMedidasEstados(num0 as Medidas, app as MutableState<*>, num1 as MutableState<*>, num2 as MutableState<*>, p1 as Composer, p2 as Int)
        12 -> contenidoCabecera(app as App, num0 as Cabecera, num1 as HuecoCabecera, num2 as Ref.ObjectRef<*>, p1 as Composer, p2 as Int)
        13 -> filaPerfil(num0 as MutableIntState, app as App, num1 as Perfil, num2 as MutableState<*>, p1 as Composer, p2 as Int)
        14 -> listaPerfiles(num0 as Medidas, app as List<*>, num1 as MutableState<*>, num2 as MutableState<*>, p1 as Composer, p2 as Int)
        15 -> contenidoPersona(num0 as List<*>, app as MutableIntState, num1 as MutableState<*>, num2 as MutableState<*>, p1 as Composer, p2 as Int)
        else -> contenidoSeccionCabecera(num0 as HuecoCabecera, num1 as Obra, num2 as Cabecera, app as App, p1 as Composer, p2 as Int)
    }
}
