/*
 * Function1 that holds one captured object and forwards each call to one of two MotorNativo static
 * methods, chosen by $r8$classId and passing f$0 and the argument.
 */
package com.zaldetec.nativa.motor;

import java.util.HashSet;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class MotorNativo$$ExternalSyntheticLambda13 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    public MotorNativo$$ExternalSyntheticLambda13(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.$r8$classId;
        Object obj2 = this.f$0;
        switch (i) {
            case 0:
                // Id 0 treats f$0 as a MotorNativo.Fuente and the argument as a Map.Entry.
                return MotorNativo.$r8$lambda$M8shYr8CbjMtaGYGvBbo3abkwx4((MotorNativo.Fuente) obj2, (Map.Entry) obj);
            default:
                // Every id other than 0 lands here, casting f$0 to HashSet and the argument to
                // MotorNativo.Racha; a mismatched pairing throws ClassCastException.
                return MotorNativo.$r8$lambda$cLoQTfyrtjHYWFJmWPY41R1dMCg((HashSet) obj2, (MotorNativo.Racha) obj);
        }
    }
}
