/*
 * Captures a large set of shared screen state once and hands it, with one runtime argument, to one
 * of three handlers: a Context handler, a String handler, or a TV key handler for the player. Each
 * constructor fixes tipo and decides what the untyped slots origen, destino, contexto, marcas,
 * contador and bandera hold. The MutableState fields are shared by reference with whatever built
 * the object. invoke reverses that mapping by casting, so the constructor used and the argument
 * passed must agree.
 */
package com.zaldetec.nativa.ui

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.tv.DirectoAbierto
import com.zaldetec.nativa.tv.reproductorTvTecla
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

// Manejador de un argumento que comparte estados de la pantalla; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonManejadorEstados : Function1<Any?, Any?> {
    /**
     * Set only by the constructors: 0 for the Context handler, 1 for the String handler, 2 for the
     * key handler.
     */
    val tipo: Int
    /**
     * In tipo 0 and 1, origen, destino and contexto hold strings, marcas a LongArray, contador a
     * MutableIntState and bandera an AtomicBoolean. In tipo 2 they hold the player, the open live
     * entry, a coroutine scope, two focus requesters and a final MutableState.
     */
    val origen: Any
    val app: App
    val destino: Any
    val contexto: Any
    val primerEstado: MutableState<*>
    val segundoEstado: MutableState<*>
    val tercerEstado: MutableState<*>
    val cuartoEstado: MutableState<*>
    val quintoEstado: MutableState<*>
    val marcas: Any
    val contador: Any
    /**
     * In tipo 0 and 1 this holds a MutableIntState and is cast to it; in tipo 2 any MutableState
     * is passed on unchanged.
     */
    val sextoEstado: MutableState<*>
    val bandera: Any

    /**
     * Key-handler constructor: it stores the two focus requesters in marcas and contador and the
     * final state in bandera, slots that hold other types in the text handlers.
     */
    constructor(
        reproductor: Reproductor,
        app: App,
        abierto: DirectoAbierto,
        scope: CoroutineScope,
        primerEstado: MutableState<*>,
        segundoEstado: MutableState<*>,
        tercerEstado: MutableState<*>,
        cuartoEstado: MutableState<*>,
        quintoEstado: MutableState<*>,
        requester: FocusRequester,
        otroRequester: FocusRequester,
        sextoEstado: MutableState<*>,
        estadoFinal: MutableState<*>
    ) {
        tipo = 2
        origen = reproductor
        this.app = app
        destino = abierto
        contexto = scope
        this.primerEstado = primerEstado
        this.segundoEstado = segundoEstado
        this.tercerEstado = tercerEstado
        this.cuartoEstado = cuartoEstado
        this.quintoEstado = quintoEstado
        marcas = requester
        contador = otroRequester
        this.sextoEstado = sextoEstado
        bandera = estadoFinal
    }

    override fun invoke(p1: Any?): Any? {
        when (tipo) {
            0 -> {
                val origenTexto = origen as String
                val destinoTexto = destino as String
                val marcasTiempo = marcas as LongArray
                val contadorEstado = contador as MutableIntState
                val banderaActiva = bandera as AtomicBoolean
                val contextoTexto = contexto as String
                val ultimoContador = sextoEstado as MutableIntState
                val context = p1 as Context
                return armazonContext(origenTexto, destinoTexto, marcasTiempo, app, primerEstado, segundoEstado,
                    contadorEstado, banderaActiva, tercerEstado, cuartoEstado, quintoEstado, contextoTexto,
                    ultimoContador, context)
            }
            1 -> {
                val marcasTiempo = marcas as LongArray
                val contadorEstado = contador as MutableIntState
                val banderaActiva = bandera as AtomicBoolean
                val origenTexto = origen as String
                val destinoTexto = destino as String
                val contextoTexto = contexto as String
                val ultimoContador = sextoEstado as MutableIntState
                val texto = p1 as String
                return armazonString(marcasTiempo, app, primerEstado, segundoEstado, contadorEstado, banderaActiva,
                    tercerEstado, cuartoEstado, origenTexto, destinoTexto, quintoEstado, contextoTexto,
                    ultimoContador, texto)
            }
            else -> {
                val reproductor = origen as Reproductor
                val abierto = destino as DirectoAbierto
                val scope = contexto as CoroutineScope
                val requester = marcas as FocusRequester
                val otroRequester = contador as FocusRequester
                val estadoFinal = bandera as MutableState<*>
                // Any tipo other than 0 or 1 reaches this branch, so p1 must be a KeyEvent here.
                val event = p1 as KeyEvent
                return reproductorTvTecla(reproductor, app, abierto, scope, primerEstado, segundoEstado,
                    tercerEstado, cuartoEstado, quintoEstado, requester, otroRequester, sextoEstado, estadoFinal,
                    event)
            }
        }
    }

    /**
     * Context-handler constructor, tipo 0. Its parameter order differs from the tipo 1 constructor
     * below, which starts with the LongArray, so the two overloads are told apart by the type of
     * their first argument.
     */
    constructor(
        origenTexto: String,
        destinoTexto: String,
        marcasTiempo: LongArray,
        app: App,
        primerEstado: MutableState<*>,
        segundoEstado: MutableState<*>,
        contadorEstado: MutableIntState,
        banderaActiva: AtomicBoolean,
        tercerEstado: MutableState<*>,
        cuartoEstado: MutableState<*>,
        quintoEstado: MutableState<*>,
        contextoTexto: String,
        ultimoContador: MutableIntState
    ) {
        tipo = 0
        origen = origenTexto
        destino = destinoTexto
        marcas = marcasTiempo
        this.app = app
        this.primerEstado = primerEstado
        this.segundoEstado = segundoEstado
        contador = contadorEstado
        bandera = banderaActiva
        this.tercerEstado = tercerEstado
        this.cuartoEstado = cuartoEstado
        this.quintoEstado = quintoEstado
        contexto = contextoTexto
        sextoEstado = ultimoContador
    }

    /**
     * String-handler constructor, tipo 1. It fills the same slots as the tipo 0 constructor, so
     * handlers built from the same values share the same counters, flag and times array.
     */
    constructor(
        marcasTiempo: LongArray,
        app: App,
        primerEstado: MutableState<*>,
        segundoEstado: MutableState<*>,
        contadorEstado: MutableIntState,
        banderaActiva: AtomicBoolean,
        tercerEstado: MutableState<*>,
        cuartoEstado: MutableState<*>,
        origenTexto: String,
        destinoTexto: String,
        quintoEstado: MutableState<*>,
        contextoTexto: String,
        ultimoContador: MutableIntState
    ) {
        tipo = 1
        marcas = marcasTiempo
        this.app = app
        this.primerEstado = primerEstado
        this.segundoEstado = segundoEstado
        contador = contadorEstado
        bandera = banderaActiva
        this.tercerEstado = tercerEstado
        this.cuartoEstado = cuartoEstado
        origen = origenTexto
        destino = destinoTexto
        this.quintoEstado = quintoEstado
        contexto = contextoTexto
        sextoEstado = ultimoContador
    }
}
