/*
 * Rules for opening playback. que decides whether to launch, only warn, or cut the open one and
 * relaunch. TurnoAbriendo tracks the single pending open attempt through an increasing turn number
 * and a cancel callback. poner must run first to get a number, and acabar or cancelar act only
 * while that number is current and still pending.
 */
package com.zaldetec.nativa.pantallas;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function0;

public final class ReglasApertura {
    public static final int $stable = 0;
    /**
     * Window within which reopening the same item only warns; que uses the same 60000 ms bound.
     */
    public static final long MISMA_MS = 60000;

    public static final ReglasApertura INSTANCE = new ReglasApertura();

    public enum Que {
        LANZAR,
        AVISAR,
        CORTAR_Y_LANZAR;

        private static final EnumEntries entradas;

        static {
            EnumEntries enumEntries;
            enumEntries = EnumEntriesKt.enumEntries(values());
            entradas = enumEntries;
        }

        public static EnumEntries getEntries() {
            return entradas;
        }
    }

    public static final class TurnoAbriendo {
        public static final int $stable = 8;
        private Function0 alCancelar;
        private int turno;

        /**
         * Ends the attempt without running the callback, so a later cancelar for the same number
         * returns false.
         */
        public final boolean acabar(int numero) {
            if (!sigue(numero)) {
                return false;
            }
            this.alCancelar = null;
            return true;
        }

        public final boolean cancelar(int numero) {
            if (!sigue(numero)) {
                return false;
            }
            // The callback is cleared before it is invoked, so it runs at most once and a
            // re-entrant call already sees no pending attempt.
            Function0 pendiente = this.alCancelar;
            this.alCancelar = null;
            if (pendiente != null) {
                pendiente.invoke();
            }
            return true;
        }

        public final int poner(Function0 alCancelar) {
            alCancelar.getClass();
            this.alCancelar = alCancelar;
            // Each poner makes older numbers stale: after poner returns 1 and then 2, cancelar(1)
            // returns false and leaves turn 2 pending.
            int nuevo = this.turno + 1;
            this.turno = nuevo;
            return nuevo;
        }

        public final boolean sigue(int numero) {
            // Both conditions are required, so a current number whose attempt already ended or was
            // cancelled no longer counts.
            return numero == this.turno && this.alCancelar != null;
        }
    }

    private ReglasApertura() {
    }

    public static Que que(boolean hayAbierta, boolean esLaMisma, long desdeMs) {
        // With nothing open the result is LANZAR. Reopening the same item after 5000 ms gives
        // AVISAR. A different item, a negative time or 60000 ms or more gives CORTAR_Y_LANZAR.
        return !hayAbierta ? Que.LANZAR : (!esLaMisma || 0 > desdeMs || desdeMs >= 60000) ? Que.CORTAR_Y_LANZAR : Que.AVISAR;
    }
}
