package com.zaldetec.nativa.pantallas;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;

/**
 control de la tele desde el móvil (seguir, pausar, ir, parar, estado, volumen...);
 lo demás lleva valores por defecto para las teles que no lo tengan
 */
public interface ControlTele {

    /**
     * the defaults describe a tele with nothing extra: false, 0 or empty lists.
     */
    default boolean puedeLigero() {
        return false;
    }

    /**
     * Object return plus Continuation: these are suspend functions when called from Kotlin.
     */
    Object seguir(Continuation continuation);

    Object parar(Continuation continuation);

    default boolean atascada() {
        return false;
    }

    Object pausar(Continuation continuation);

    Object pausado(Continuation continuation);

    default boolean sinPosicion() {
        return false;
    }

    Object ir(long pos, Continuation continuation);

    Object estado(Continuation continuation);

    default int parones() {
        return 0;
    }

    default boolean enDirecto() {
        return false;
    }

    @NonNull
    default List<PistaTele> audiosTele() {
        return EmptyList.INSTANCE;
    }

    @NonNull
    default List<PistaTele> subsTele() {
        return EmptyList.INSTANCE;
    }

    /** pone la pista elegida y avisa si no se ha podido */
    default Object ponerPista(PistaTele pista, Continuation continuation) {
        // the default always reports failure with this message.
        return "No se ha podido cambiar en la tele.";
    }

    /** por defecto, avisa de que no se puede enviar convertido */
    default Object aLigero(Continuation continuation) {
        return "No se puede enviar convertido por aqu\u00ed.";
    }

    /**
     * false by default, so the tele is never reported as finished.
     */
    default Object acabado(Continuation continuation) {
        return Boolean.FALSE;
    }

    Object volumen(Continuation continuation);

    Object ponerVolumen(double nivel, Continuation continuation);

    default double pasoVolumen() {
        // each volume step moves the level by 0.05.
        return 0.05;
    }

    default Object alDirecto(Continuation continuation) {
        return Unit.INSTANCE;
    }

    /** reanuda a partir de `pos` (por defecto, nada) */
    default Object reanudar(long pos, Continuation continuation) {
        return Unit.INSTANCE;
    }

    /**
     * both default to false, so no such state is reported.
     */
    default Object soltado(Continuation continuation) {
        return Boolean.FALSE;
    }

    default Object paradoAMedias(Continuation continuation) {
        return Boolean.FALSE;
    }
}
