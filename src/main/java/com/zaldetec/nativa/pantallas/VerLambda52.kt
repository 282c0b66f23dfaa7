/*
 * Packs up to three captured values and a classId into one no-argument function object, so many
 * different deferred actions share a single class. Construction only stores values. Later, invoke
 * reads classId, casts the three slots to the types that branch expects and forwards them to that
 * branch's body, returning its result. The five constructors differ only in which argument lands
 * in which slot, and each branch reads the slots in the order its constructor filled them, so a
 * constructor and a classId must be paired consistently.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.ExtraDeAddon
import com.zaldetec.nativa.catalogo.ArchivosDeAddon
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.App
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Lámbda sin argumentos compartida: classId elige el cuerpo al que se despacha.
class VerLambda52 : () -> Any? {
    /**
     * Selects the branch of invoke; values 0 to 25 have their own branch, and every other value,
     * including negatives, falls to the final one.
     */
    @JvmField val classId: Int
    /**
     * The three slots are untyped and fixed at construction, and their meaning depends wholly on
     * classId; a mismatched type shows up only as a ClassCastException when invoke runs.
     */
    @JvmField val captured0: Any?
    @JvmField val captured2: Any?
    @JvmField val captured1: Any?

    constructor(app: App, text: String, sesion: AirPlay.Sesion) {
        // Always classId 15, whose branch expects the App in captured1, the text in captured2 and
        // the session in captured0, exactly as assigned here.
        this.classId = 15
        this.captured1 = app
        this.captured2 = text
        this.captured0 = sesion
    }

    /**
     * Casts run in the order listed, so when several slots hold the wrong type, the first listed
     * cast is the one that throws; the returned value is whatever the chosen body returns.
     */
    override fun invoke(): Any? =
        when (classId) {
            0 -> `$r8$lambda$64ebWeuRLk1_X2UXXYrJqkX0Xww`(captured0 as ExtraDeAddon, captured1 as App, captured2 as String)
            1 -> `$r8$lambda$D0Lq2evO__yrqfxwEUUeWFieIYM`(captured1 as App, captured0 as ColeccionConf,
                captured2 as DeUnTipo)
            2 -> `$r8$lambda$7puYJf5duxLEXZ50pQ5MiQD73hQ`(captured0 as FiltrosExplorar, captured1 as Pair<*, *>,
                captured2 as EstadoExplorar)
            3 -> `$r8$lambda$yl0YkcmEzL0h6LKTHh7PyXBbxo8`(captured0 as EstadoExplorar, captured1 as App,
                captured2 as FiltrosExplorar)
            4 -> `$r8$lambda$yC2HfSl7vdFCDTIUmts8y8Y0BVY`(captured0 as ConfCatalogos, captured2 as String,
                captured1 as App)
            5 -> `$r8$lambda$m2Muzp6fCd_NY0XH37XBYHXn9hA`(captured0 as Copia, captured2 as Context, captured1 as App)
            6 -> `$r8$lambda$poakkl80QL1hQBUVLq9WAJzB7dU`(captured0 as List<*>, captured2 as String,
                captured1 as Navegador)
            7 -> `$r8$lambda$0DkcJm6AEvO80NXUvCQxqLWOPis`(captured1 as App, captured0 as Cuenta,
                captured2 as Function0<*>)
            8 -> `$r8$lambda$djwWqj1yveH260zeOj3ue_GY9nI`(captured1 as App, captured0 as JSONObject,
                captured2 as MutableState<*>)
            9 -> `$r8$lambda$mLDHpw6yYwSsedjR5pgyL7_1XDg`(captured0 as Progreso, captured2 as String, captured1 as App)
            10 -> `$r8$lambda$yPfDmXJTTaxntZBxyjDRDcJkWWY`(captured0 as Traslado, captured2 as Ref.BooleanRef,
                captured1 as App)
            11 -> `$r8$lambda$8ipg9cNuR7c28Wf_SOFK83vS_RE`(captured0 as Proveedores.Opcion, captured2 as String,
                captured1 as String)
            12 -> `$r8$lambda$u2_nLfe5oTDgHL8W6b60fRbM7JA`(captured0 as CoroutineScope, captured1 as EstadoColeccion,
                captured2 as String)
            13 -> `$r8$lambda$JEvX5sTOiAXjh2iUchRCoioNXBg`(captured2 as String, captured0 as String,
                captured1 as MutableState<*>)
            14 -> {
                // The text is cast before the two state slots, so a non-String in captured2 fails
                // before either MutableState cast is tried.
                val text = captured2 as String
                `$r8$lambda$IsGFjt1s1Gp7KOs6qpEClXZ3ZkA`(captured0 as MutableState<*>, captured1 as MutableState<*>,
                    text)
            }
            // The only branch whose body lives in EnTeleAirPlay, reached through the session
            // constructor above.
            15 -> EnTeleAirPlay.`$r8$lambda$gcgpjDAj7F8O0_IxuBJp_umjP_8`(captured1 as App, captured2 as String,
                captured0 as AirPlay.Sesion)
            16 -> `$r8$lambda$rZcQatR2buD6TvTECH7qrAICvSo`(captured0 as Function1<*, *>, captured1 as LocalDate,
                captured2 as LocalDate)
            17 -> `$r8$lambda$tYlGkR1Xo3YA7Vuy_fQ0PdPnA9E`(captured0 as Function1<*, *>, captured1 as FiltrosExplorar,
                captured2 as String)
            18 -> `$r8$lambda$zan_gX8itlopYzG81gtqyJ_aOt0`(captured1 as App, captured0 as ArchivosDeAddon.Entrada,
                captured2 as List<*>)
            19 -> `$r8$lambda$CMPlHeeWYvNl2DvhGr8p99TmqaY`(captured1 as App, captured0 as ArchivosDeAddon.Entrada,
                captured2 as Enlace)
            20 -> `$r8$lambda$VumGjnmdofY04tAliJnce7mmCp4`(captured2 as String, captured0 as FilaDeInicio,
                captured1 as Function0<*>)
            21 -> `$r8$lambda$DT4Eh9tsS9kNvmoY9k_2gqkyZ_s`(captured0 as List<*>, captured1 as App, captured2 as Obra)
            22 -> `$r8$lambda$AZrr7b7qrZ7EyzHkz7wApDP4fh8`(captured1 as App, captured0 as QueVer, captured2 as Obra)
            23 -> `$r8$lambda$h0kjowN0uGXzEFaGvo9bsW0nuM8`(captured0 as List<*>, captured1 as MutableState<*>,
                captured2 as MutableState<*>)
            24 -> `$r8$lambda$dMSzA7AwsksS1sEicVzZ_PU_yL0`(captured0 as Ref.BooleanRef, captured1 as Ref.BooleanRef,
                captured2 as Function0<*>)
            25 -> `$r8$lambda$dtuBWBPPSHMWq1MXDSRwOey2jXE`(captured0 as EstadoSeccion, captured1 as CoroutineScope,
                captured2 as Function2<*, *, *>)
            else -> `$r8$lambda$Oehk5kfAX7NSgJWO1Lqjn9Sfye4`(captured0 as EstadoSeccion, captured1 as CoroutineScope,
                captured2 as Catalogo)
        }

    /**
     * App always goes to captured1, first to captured0 and second to captured2; for example,
     * branch 7 then reads captured0 as Cuenta and captured2 as a Function0.
     */
    constructor(app: App, first: Any?, second: Any?, classId: Int) {
        this.classId = classId
        this.captured1 = app
        this.captured0 = first
        this.captured2 = second
    }

    /**
     * Stores first, second and third in captured0, captured2 and captured1 in that order, so the
     * second argument is the one later read from captured2; the Boolean is not stored.
     */
    constructor(classId: Int, first: Any?, second: Any?, third: Any?, flag: Boolean) {
        this.classId = classId
        this.captured0 = first
        this.captured2 = second
        this.captured1 = third
    }

    /**
     * Fills the slots in plain positional order: first to captured0, second to captured1, third to
     * captured2.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.captured0 = first
        this.captured1 = second
        this.captured2 = third
    }

    /**
     * The leading text goes to captured2, matching branches such as 13 and 20 that read captured2
     * as String.
     */
    constructor(text: String, first: Any?, second: Any?, classId: Int) {
        this.classId = classId
        this.captured2 = text
        this.captured0 = first
        this.captured1 = second
    }
}
