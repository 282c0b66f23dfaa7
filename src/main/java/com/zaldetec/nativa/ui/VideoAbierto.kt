package com.zaldetec.nativa.ui

import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.reproductor.SesionVideo

/**
 * Un video abierto en la app: su sesión, su motor y si se abre por fuera ([externo]).
 */
public class VideoAbierto {
    public val motor: MotorNativo

    public val externo: Boolean

    public val sesion: SesionVideo

    /**
     * Without an argument, externo is false.
     */
    public constructor( sesion: SesionVideo,
                         motor: MotorNativo,
                        externo: Boolean = false) {
        this.sesion = sesion;
        this.motor = motor;
        this.externo = externo;
    }
}
