package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Sincro
import kotlinx.coroutines.CoroutineScope

/**
 * Corrutina de [salirDeLaCuenta]: comprueba si en [Sincro] queda algo pendiente.
 */
private suspend fun CoroutineScope.quedaAlgoCorrutina(sincro: Sincro) =
    sincro.quedaAlgo()
