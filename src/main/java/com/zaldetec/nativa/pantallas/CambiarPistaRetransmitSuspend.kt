/*
 * Suspend wrapper that returns whatever Retransmisor.volverAServir gives for the activity.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity

internal suspend fun volverAServirSuspend(ctx: Activity): Any? = Retransmisor.volverAServir(ctx)
