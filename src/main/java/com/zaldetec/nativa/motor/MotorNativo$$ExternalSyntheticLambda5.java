/*
 * Function0 bound to one HttpURLConnection that returns the result of one of three MotorNativo
 * static methods, picked by $r8$classId.
 */
package com.zaldetec.nativa.motor;

import java.net.HttpURLConnection;

import kotlin.jvm.functions.Function0;

public final class MotorNativo$$ExternalSyntheticLambda5 implements Function0 {
    public final int $r8$classId;
    public final HttpURLConnection f$0;

    /**
     * The connection comes first and the id second in this constructor.
     */
    public MotorNativo$$ExternalSyntheticLambda5(HttpURLConnection httpURLConnection, int i) {
        this.$r8$classId = i;
        this.f$0 = httpURLConnection;
    }

    @Override
    public final Object invoke() {
        int i = this.$r8$classId;
        HttpURLConnection httpURLConnection = this.f$0;
        switch (i) {
            case 0:
                return MotorNativo.$r8$lambda$dDAxxJ1zNe1kmbj8LCZ7KI_ES9k(httpURLConnection);
            case 1:
                return MotorNativo.$r8$lambda$ynQnOKmkK3JJDHtRMMyjTVDz9Ss(httpURLConnection);
            // Any id other than 0 or 1 reaches this branch, so 2 and every higher value call the
            // same method.
            default:
                return MotorNativo.$r8$lambda$wF37CTg8bEQCerx6srUhCBd_3tY(httpURLConnection);
        }
    }
}
