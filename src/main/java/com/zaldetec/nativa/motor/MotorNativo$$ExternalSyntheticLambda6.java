/*
 * Function0 that captures a Pedido, a MotorNativo and a Fuente and passes all three to one of two
 * MotorNativo static methods. The constructor chosen sets $r8$classId, so the order of the
 * arguments a caller writes decides which method runs.
 */
package com.zaldetec.nativa.motor;

import kotlin.jvm.functions.Function0;

public final class MotorNativo$$ExternalSyntheticLambda6 implements Function0 {
    public final int $r8$classId;
    public final MotorNativo.Pedido f$0;
    public final MotorNativo f$1;
    public final MotorNativo.Fuente f$2;

    /**
     * This argument order (pedido, motor, fuente) fixes id 0.
     */
    public MotorNativo$$ExternalSyntheticLambda6(MotorNativo.Pedido pedido, MotorNativo motorNativo, MotorNativo.Fuente fuente) {
        this.$r8$classId = 0;
        this.f$0 = pedido;
        this.f$1 = motorNativo;
        this.f$2 = fuente;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                MotorNativo.Pedido pedido = this.f$0;
                MotorNativo motorNativo = this.f$1;
                MotorNativo.Fuente fuente = this.f$2;
                return MotorNativo.$r8$lambda$OT0pVOfNrTd5vPj4dmu8f3b2crs(pedido, motorNativo, fuente);
            default:
                MotorNativo.Fuente fuente2 = this.f$2;
                // Id 1 passes the same three fields in the same order as case 0, but to a
                // different method.
                return MotorNativo.$r8$lambda$SdqaMo9bNCwkGfogH3q59pgTseY(this.f$0, this.f$1, fuente2);
        }
    }

    /**
     * The reversed order (motor, fuente, pedido) fixes id 1, while the fields end up holding the
     * same roles as in the other constructor.
     */
    public MotorNativo$$ExternalSyntheticLambda6(MotorNativo motorNativo, MotorNativo.Fuente fuente, MotorNativo.Pedido pedido) {
        this.$r8$classId = 1;
        this.f$1 = motorNativo;
        this.f$2 = fuente;
        this.f$0 = pedido;
    }
}
