package com.zaldetec.nativa.reproductor;

/**
 * Process-wide values kept in static fields with no locking. `temporizadorFin` may be null.
 */
public final class Seguidos {
    @org.jetbrains.annotations.NotNull
    public static final com.zaldetec.nativa.reproductor.Seguidos INSTANCE = new Seguidos();
    private static int sinTocar;
    private static int temporizador;
    @org.jetbrains.annotations.Nullable
    private static java.lang.Long temporizadorFin;
    public static final int $stable = 8;
    
    private Seguidos() {
        super();
    }
    
    public final int getSinTocar() {
        return sinTocar;
    }
    
    public final void setSinTocar(int sinTocar) {
        Seguidos.sinTocar = sinTocar;
    }
    
    public final int getTemporizador() {
        return temporizador;
    }
    
    public final void setTemporizador(int temporizador) {
        Seguidos.temporizador = temporizador;
    }
    
    @org.jetbrains.annotations.Nullable
    public final java.lang.Long getTemporizadorFin() {
        return temporizadorFin;
    }
    
    public final void setTemporizadorFin(@org.jetbrains.annotations.Nullable
    java.lang.Long temporizadorFin) {
        Seguidos.temporizadorFin = temporizadorFin;
    }
}
