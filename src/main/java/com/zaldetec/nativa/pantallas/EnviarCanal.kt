package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Busca a la vez teles propias y teles cast, y va sumando cada una a su lista. */
internal suspend fun enviarCanal(
    app: App,
    teles: SnapshotStateList<EnTele.Tele>,
    t0: Long,
    casts: SnapshotStateList<EnTeleBasica.TeleCast>,
) = coroutineScope {
        // Both searches run in parallel, and the function returns only once both have finished.
        launch {
            EnTele.buscar { t ->
                app.nav.alcance.launch(Dispatchers.Main) {
                    // Checked on Main just before the add, so only the first tele found logs its
                    // time since t0.
                    if (teles.isEmpty()) {
                        apuntar("EnTele: canal, primera tele a los ${System.currentTimeMillis() - t0} ms")
                    }
                    teles.add(t)
                }
            }
        }
        launch {  // teles cast, buscando durante 12 s
            EnTeleBasica.buscar(app, 12000) { c -> casts.add(c) }
        }
    }
