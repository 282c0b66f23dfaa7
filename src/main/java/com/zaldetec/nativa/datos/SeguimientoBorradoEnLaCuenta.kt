/*
 * Marks entries deleted on the account as "quitados" in each profile's stored tracking data,
 * holding Seguimiento.candado for the whole pass.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun borrarEnLaCuenta(porPerfil: Map<String, Map<String, Long>>) {
            Seguimiento.candado.withLock {
                // In seconds, the same unit as the 5184000-second window passed below.
                val ahora = System.currentTimeMillis() / 1000
                for ((perfil, mapa) in porPerfil) {
                    val loc = Datos.leer("seguimiento_$perfil")
                    // A profile with nothing stored is skipped, so no record is created for it.
                    if (loc.length() == 0) continue
                    val quitados = loc.optJSONObject("quitados") ?: JSONObject()
                    // solo apunta las obras conocidas
                    val conocidos = mapa.filterKeys { Seguimiento.obra(it) != null }
                    // 5184000 s = 60 días
                    if (ReglasTraer.juntarQuitados(quitados, conocidos, ahora, 5184000L)) {
                        // Needed because "quitados" may be a new object not yet attached to loc;
                        // saved only when juntarQuitados reports a change.
                        loc.put("quitados", quitados)
                        Datos.guardarYa("seguimiento_$perfil", loc)
                        Log.i("PlayerStream", "Seguimiento: ${mapa.size} borrados en la cuenta, apuntados como quitados del perfil $perfil")
                    }
                }
            }
        }
