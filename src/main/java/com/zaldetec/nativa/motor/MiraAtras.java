/*
 * Single-method callback that receives a long posicion and an int tipo.
 */
package com.zaldetec.nativa.motor;

public interface MiraAtras {
    void mirar(long posicion, int tipo);
}
