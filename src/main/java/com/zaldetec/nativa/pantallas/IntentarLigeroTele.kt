package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.zaldetec.nativa.ui.App

/**
 * Extraído de [Mando]: pide a [ControlTele] convertir el vídeo a ligero. Si devuelve un
 * motivo de fallo o lanza una excepción, lo avisa y vuelve a consultar si aún se puede convertir.
 */
internal suspend fun intentarLigeroTele(
    tele: ControlTele,
    app: App,
    puedeLig: MutableState<Boolean>,
) {
    // Null means success; any exception other than cancellation becomes a fixed message, so every failure gets a warning.
    val razonFallo: String? = try {
        tele.aLigero()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "No se ha podido convertir este vídeo en el móvil."
    }
    if (razonFallo != null) {
        app.avisar(razonFallo, true)
        // After a failure, check again; if that check also throws, treat conversion as
        // unavailable.
        val siguePendiente: Boolean = try {
            tele.puedeLigero()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        puedeLig.value = siguePendiente
    }
}
