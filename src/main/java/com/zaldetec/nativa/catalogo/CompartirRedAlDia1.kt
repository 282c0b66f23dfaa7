package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.FalloCuenta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun alDia1(s: Seguida) {
    // The network read stays on the caller's dispatcher; only local updates switch to Main.
    val leida = try {
        CompartirRed.leer(s.codigo, s.version)
    } catch (f: FalloCuenta) {
        // 404: the followed catalog is no longer on the server
        if (f.codigo == 404) withContext(Dispatchers.Main) { alDiaRetirar(s) }
        return
    } catch (e: Exception) {
        // Other errors leave the local copy untouched.
        return
    }
    withContext(Dispatchers.Main) { alDiaAplicar(leida) }
}
