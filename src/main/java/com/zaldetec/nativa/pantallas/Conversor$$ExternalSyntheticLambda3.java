/*
 * A Runnable that holds a Conversor and a selector number. When run, it calls one of two static
 * Conversor methods and passes that Conversor in.
 */
package com.zaldetec.nativa.pantallas;

public final class Conversor$$ExternalSyntheticLambda3 implements Runnable {
    public final int $r8$classId;
    public final Conversor f$0;

    public Conversor$$ExternalSyntheticLambda3(Conversor conversor, int classId) {
        this.$r8$classId = classId;
        this.f$0 = conversor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A selector of 0 picks the first method; any other value, not just 1, falls through to
        // the second.
        switch (this.$r8$classId) {
            case 0:
                Conversor.$r8$lambda$cwDrOCddg_fRB9rWY1u52lxWeXs(this.f$0);
                break;
            default:
                Conversor.$r8$lambda$iSqjNoqoRffHrmNNCRzpiwkNT4w(this.f$0);
                break;
        }
    }
}
