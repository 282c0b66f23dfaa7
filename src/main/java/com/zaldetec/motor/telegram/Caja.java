package com.zaldetec.motor.telegram;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;

/**
 * Protege una pieza que vive en el disco (la llave de la sesion) bajo una llave
 * que nunca deja el Keystore de Android: la llave maestra la hace y la guarda
 * el dispositivo (AndroidKeyStore, AES-256-GCM).
 *
 * cerrar/abrir arman un blob con el IV al frente (12 bytes) y el resto es el
 * texto ya cifrado con su tag de integridad.
 */
public final class Caja {

    private static final String ALIAS = "playerstream_caja";
    public static final Caja INSTANCE = new Caja();
    private static volatile SecretKey hecha;

    private Caja() {
    }

    /**
     * La llave maestra del dispositivo. La genera la primera vez dentro del
     * Keystore; despues la trae de ahi y nunca existe afuera de ese alojamiento.
     */
    private final synchronized SecretKey llave()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // The key is cached after the first lookup. Synchronization stops two first calls from
        // each generating a key.
        SecretKey hecha2 = hecha;
        if (hecha2 != null) {
            return hecha2;
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with no stream, before any lookup.
        keyStore.load(null);
        // This must equal ALIAS. Any other alias would not find keys made earlier.
        Key key = keyStore.getKey("playerstream_caja", null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            hecha = secretKey;
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 is encrypt plus decrypt. GCM without padding matches the transformation used
        // below.
        keyGenerator.init(new KeyGenParameterSpec.Builder("playerstream_caja", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        SecretKey generateKey = keyGenerator.generateKey();
        hecha = generateKey;
        return generateKey;
    }

    public final byte[] cerrar(byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore picks a fresh random one on each call.
            cipher.init(1, llave());
            byte[] iv = cipher.getIV();
            byte[] doFinal2 = cipher.doFinal(bytes);
            // The blob is the IV, then the ciphertext, then a 16-byte tag. A 32-byte input gives a
            // 60-byte blob.
            return ArraysKt.plus(iv, doFinal2);
        } catch (Throwable e) {
            throw Caja.<RuntimeException>sneakyThrow(e);
        }
    }

    public final byte[] abrir(byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV, and the 128-bit tag must match what cerrar produced.
            cipher.init(2, llave(), new GCMParameterSpec(128, bytes, 0, 12));
            // A blob that was altered, truncated or sealed by another key fails the tag check and
            // throws.
            byte[] doFinal2 = cipher.doFinal(bytes, 12, bytes.length - 12);
            return doFinal2;
        } catch (Throwable e) {
            throw Caja.<RuntimeException>sneakyThrow(e);
        }
    }

    /** Relanza la excepcion sin declararla, como hace Kotlin con las excepciones chequeadas. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
