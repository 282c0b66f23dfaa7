/*
 * Returns true only when i exceeds 1, str is non-null and not in vistas, z is true, j is at least
 * j4 past j2, and j is at least 4000 past j3.
 */
package com.zaldetec.nativa.pantallas;

import java.util.Set;

public final class RelojCarrusel {
    public static final int $stable = 0;
    public static final RelojCarrusel INSTANCE = new RelojCarrusel();

    private RelojCarrusel() {
    }

    public static boolean pasaSola(int i, String str, Set<String> vistas, boolean z, long j, long j2, long j3, long j4) {
        // Because && short-circuits, vistas is read only after str passes its null check.
        return i > 1 && str != null && !vistas.contains(str) && z && ((long) (j - j2)) >= j4 && ((long) (j - j3)) >= 4000;
    }
}
