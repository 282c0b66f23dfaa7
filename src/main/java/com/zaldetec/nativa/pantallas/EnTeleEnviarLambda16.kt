/*
 * Wraps one of three DLNA send actions of EnTeleEnviar1 as a no-argument callback.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

/** `classId`-ren arabera, DLNA tele baterako [EnTeleEnviar1]-eko ekintza bat deitzen du. */
class EnTeleEnviarLambda16(
  private val dlna: EnTeleDlna.TeleDlna,
  private val app: App,
  private val ver: QueVer?,
  private val enlace: Enlace,
  private val pos: Double,
  private val classId: Int,
) : Function0<Unit> {
  /**
   * classId 0 selects, 1 confirms, and any other value retries. All three receive the same
   * captured arguments.
   */
  public override operator fun invoke(): Unit = when (classId) {
    0 -> EnTeleEnviar1.elegirDlna(dlna, app, ver, enlace, pos)
    1 -> EnTeleEnviar1.confirmarDlna(dlna, app, ver, enlace, pos)
    else -> EnTeleEnviar1.reintentarDlna(dlna, app, ver, enlace, pos)
  }
}
