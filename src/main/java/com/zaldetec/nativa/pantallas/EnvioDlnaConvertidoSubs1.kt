/*
 * Suspending wrapper returning EnvioDlna.srt's result for app and t.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

internal suspend fun envioDlnaConvertidoSubs1(app: App, t: Long) = EnvioDlna.srt(app, t)
