/*
 * A Runnable that holds a Conversor, an int value and a selector number. When run, it hands the
 * Conversor and the stored int, unchanged, to one of two static Conversor methods.
 */
package com.zaldetec.nativa.pantallas;

public final class Conversor$$ExternalSyntheticLambda4 implements Runnable {
    public final int $r8$classId;
    public final Conversor f$0;
    public final int f$1;

    public Conversor$$ExternalSyntheticLambda4(Conversor conversor, int valor, int classId) {
        this.$r8$classId = classId;
        this.f$0 = conversor;
        this.f$1 = valor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A selector of 0 picks the first method; any other value goes to the default branch.
        switch (this.$r8$classId) {
            case 0:
                Conversor.$r8$lambda$C_BAltKjeCkdp0V0GyMIRiTb_2k(this.f$0, this.f$1);
                break;
            default:
                Conversor.$r8$lambda$P4msRucr1GRi9DNkYTpU72DHLcA(this.f$0, this.f$1);
                break;
        }
    }
}
