/*
 * Suspend wrapper that returns the session's conectar result unchanged.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun conectarSuspend(s: AirPlay.Sesion): Boolean = s.conectar()
