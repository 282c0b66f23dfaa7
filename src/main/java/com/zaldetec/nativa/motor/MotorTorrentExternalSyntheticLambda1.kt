/*
 * A Runnable whose run does one of three things, chosen by the code given at construction. Code 0
 * calls MotorTorrent.enSegundoPlano. Code 1 updates how every registered Compose view shows layout
 * bounds. Any other code does nothing.
 */
package com.zaldetec.nativa.motor

import android.os.Build
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.getIsShowingLayoutBounds

class MotorTorrentExternalSyntheticLambda1(classId: Int) : Runnable {
    val switching_field: Int = classId

    override public final fun run() {
        when (switching_field) {
            0 -> MotorTorrent.enSegundoPlano()
            1 -> {
                // Vuelve a leer si se muestran los límites de diseño y redibuja las vistas de Compose.
                val composeViews = AndroidComposeView.composeViews
                // Iterates the shared composeViews collection while holding its monitor, for the
                // whole loop.
                synchronized(composeViews) {
                    // On API 30 and later, every view's layers are invalidated unconditionally. On
                    // older versions only views whose flag actually changed are invalidated.
                    if (Build.VERSION.SDK_INT >= 30) {
                        composeViews.forEach {
                            AndroidComposeView.invalidateLayers(it.root)
                        }
                    } else {
                        composeViews.forEach {
                            val oldShowLayoutBounds = it.showLayoutBounds
                            it.showLayoutBounds = getIsShowingLayoutBounds()

                            // For example, a view with the flag false whose new reading is true
                            // gets redrawn, and one still false is skipped.
                            if (oldShowLayoutBounds != it.showLayoutBounds) {
                                AndroidComposeView.invalidateLayers(it.root)
                            }
                        }
                    }
                }
            }
            else -> {
                // Tarea vacía de AlarmManagerSchedulerBroadcastReceiver.
            }
        }
    }
}
