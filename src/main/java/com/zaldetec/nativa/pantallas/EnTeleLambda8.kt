/*
 * Wraps one of four actions as a no-argument callback. It keeps one untyped field, `dato`, which
 * holds either an Eleccion or an AirPlay.Tele, and a classId that decides which action runs and
 * how `dato` is cast.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.ui.App

/** `classId`-ren arabera, [EnTele] edo [EnTeleEnviar1]-eko ekintza bat deitzen du. */
class EnTeleLambda8 private constructor(
    private val classId: Int,
    private val app: App,
    private val ver: QueVer?,
    private val enlace: Enlace?,
    private val pos: Double,
    private val dato: Any?,
) : Function0<Unit> {
  /**
   * This constructor always sets classId to 0 and stores the Eleccion in dato.
   */
  constructor(app: App, ver: QueVer?, enlace: Enlace?, pos: Double, eleccion: Eleccion?) :
      this(0, app, ver, enlace, pos, eleccion)

  /**
   * Stores the AirPlay TV in dato and uses the classId given by the caller.
   */
  constructor(app: App, tele: AirPlay.Tele?, ver: QueVer?, enlace: Enlace?, pos: Double, classId: Int) :
      this(classId, app, ver, enlace, pos, tele)

  /**
   * 0 plays here with the stored Eleccion, 1 selects an AirPlay TV, 2 confirms it, and any other
   * value retries.
   */
  public override operator fun invoke(): Unit = when (classId) {
    0 -> EnTele.ponerAquiElegido(app, ver, enlace, pos, dato as Eleccion?)
    1 -> EnTeleEnviar1.elegirAirPlay(app, dato as AirPlay.Tele?, ver, enlace, pos)
    2 -> EnTeleEnviar1.confirmarAirPlay(app, dato as AirPlay.Tele?, ver, enlace, pos)
    else -> EnTeleEnviar1.reintentarAirPlay(app, dato as AirPlay.Tele?, ver, enlace, pos)
  }
}
