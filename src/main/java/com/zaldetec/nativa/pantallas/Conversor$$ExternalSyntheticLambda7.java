/*
 * A Function0 that holds a Conversor and a selector number. invoke calls one of two static
 * Conversor methods with that Conversor and returns whatever that method returns.
 */
package com.zaldetec.nativa.pantallas;

import kotlin.jvm.functions.Function0;

public final class Conversor$$ExternalSyntheticLambda7 implements Function0 {
    public final int $r8$classId;
    public final Conversor f$0;

    public Conversor$$ExternalSyntheticLambda7(Conversor conversor, int classId) {
        this.$r8$classId = classId;
        this.f$0 = conversor;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // A selector of 0 uses the first method; every other value uses the second.
        switch (this.$r8$classId) {
            case 0:
                return Conversor.$r8$lambda$rkoQLGnEOuniYDlgdIv3HNsz3PQ(this.f$0);
            default:
                return Conversor.$r8$lambda$BE4M0KkQdUNWD7oIJi6_XPs1WJQ(this.f$0);
        }
    }
}
