/*
 * Stand-in for libtgmotor.so, the native Telegram engine that
 * com.zaldetec.motor.telegram.Grammers loads with System.loadLibrary("tgmotor").
 *
 * It does not talk to Telegram. It answers the native calls in the JSON shapes the app parses,
 * as one account that signs in through the states the app knows:
 *   qr -> (telefonoDe) codigo -> (codigoDe) contrasena -> (contrasenaDe) lista
 * volverAlQrDe goes back to qr, and aceptarDe (from a session that is "lista") approves another
 * session's QR, which then asks for the two-step password. A signed-in session is remembered in
 * its ".ses" file (ruta) until salirDe. The account has no chats and no files: searches and
 * message lists are empty, and whatever needs a chat, a message or a file fails with an error.
 * Only buscarVideosDe answers, for a signed-in session, the videos listed (as the JSON array it
 * returns) in a file "videos.json" beside its ".ses", if there is one: the videos its chats hold.
 *
 * Build: gcc -shared -fPIC -O2 -I<jdk>/include -I<jdk>/include/linux -o libtgmotor.so tgmotor.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define SESIONES 64

typedef struct {
    int usada;
    char nombre[256];
    char estado[16];
    char qr[128];
    char fallo[128];
    char ruta[1024];
} Sesion;

static Sesion sesiones[SESIONES];
static pthread_mutex_t candado = PTHREAD_MUTEX_INITIALIZER;

static void lanzar(JNIEnv *env, const char *mensaje) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c != NULL) (*env)->ThrowNew(env, c, mensaje);
}

static char *texto(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copia = strdup(c != NULL ? c : "");
    if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
    return copia;
}

static Sesion *buscar(const char *nombre) {
    for (int i = 0; i < SESIONES; i++)
        if (sesiones[i].usada && strcmp(sesiones[i].nombre, nombre) == 0) return &sesiones[i];
    return NULL;
}

static void nuevoQr(Sesion *s) {
    static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    unsigned char azar[32];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t n = f != NULL ? fread(azar, 1, sizeof azar, f) : 0;
    if (f != NULL) fclose(f);
    for (size_t i = n; i < sizeof azar; i++) azar[i] = (unsigned char) rand();
    strcpy(s->qr, "tg://login?token=");
    size_t k = strlen(s->qr);
    for (size_t i = 0; i < sizeof azar && k < sizeof s->qr - 1; i++) s->qr[k++] = b64[azar[i] & 63];
    s->qr[k] = 0;
}

static void poner(Sesion *s, const char *estado, const char *fallo) {
    snprintf(s->estado, sizeof s->estado, "%s", estado);
    snprintf(s->fallo, sizeof s->fallo, "%s", fallo);
    if (strcmp(estado, "qr") == 0) nuevoQr(s); else s->qr[0] = 0;
    if (strcmp(estado, "lista") == 0 && s->ruta[0]) {
        FILE *f = fopen(s->ruta, "w");
        if (f != NULL) { fputs("lista\n", f); fclose(f); }
    }
}

static jstring estadoJson(JNIEnv *env, Sesion *s) {
    char json[512];
    if (s == NULL)
        snprintf(json, sizeof json, "{\"estado\":\"error\",\"qr\":\"\",\"pista\":\"\",\"fallo\":\"Sesi\xc3\xb3n sin iniciar.\"}");
    else
        snprintf(json, sizeof json, "{\"estado\":\"%s\",\"qr\":\"%s\",\"pista\":\"\",\"fallo\":\"%s\"}",
                 s->estado, s->qr, s->fallo);
    return (*env)->NewStringUTF(env, json);
}

static int cifras(const char *t) {
    int n = 0;
    for (; *t; t++) if (isdigit((unsigned char) *t)) n++;
    return n;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_iniciarDe(
        JNIEnv *env, jclass c, jstring sesion, jint id, jstring hash, jstring ruta, jstring llave) {
    char *nombre = texto(env, sesion), *donde = texto(env, ruta);
    pthread_mutex_lock(&candado);
    Sesion *s = buscar(nombre);
    for (int i = 0; s == NULL && i < SESIONES; i++)
        if (!sesiones[i].usada) { s = &sesiones[i]; memset(s, 0, sizeof *s); s->usada = 1; }
    jstring r = NULL;
    if (s == NULL) {
        lanzar(env, "Demasiadas sesiones.");
    } else {
        snprintf(s->nombre, sizeof s->nombre, "%s", nombre);
        snprintf(s->ruta, sizeof s->ruta, "%s", donde);
        char linea[16] = "";
        FILE *f = fopen(s->ruta, "r");
        if (f != NULL) { if (fgets(linea, sizeof linea, f) == NULL) linea[0] = 0; fclose(f); }
        poner(s, strncmp(linea, "lista", 5) == 0 ? "lista" : "qr", "");
        r = estadoJson(env, s);
    }
    pthread_mutex_unlock(&candado);
    free(nombre); free(donde);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_estadoDe(JNIEnv *env, jclass c, jstring sesion) {
    char *nombre = texto(env, sesion);
    pthread_mutex_lock(&candado);
    jstring r = estadoJson(env, buscar(nombre));
    pthread_mutex_unlock(&candado);
    free(nombre);
    return r;
}

/* Un paso del inicio de sesión: desde [desde], un valor con [minimo] caracteres (o cifras) lleva a [hacia]. */
static jstring paso(JNIEnv *env, jstring sesion, jstring valor, const char *desde, const char *hacia,
                    int porCifras, int minimo, const char *mal) {
    char *nombre = texto(env, sesion), *v = texto(env, valor);
    pthread_mutex_lock(&candado);
    Sesion *s = buscar(nombre);
    if (s != NULL && (strcmp(s->estado, desde) == 0 || (strcmp(desde, "qr") == 0 && strcmp(s->estado, "codigo") == 0))) {
        int largo = porCifras ? cifras(v) : (int) strlen(v);
        if (largo >= minimo) poner(s, hacia, "");
        else snprintf(s->fallo, sizeof s->fallo, "%s", mal);
    }
    jstring r = estadoJson(env, s);
    pthread_mutex_unlock(&candado);
    free(nombre); free(v);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_telefonoDe(JNIEnv *env, jclass c, jstring sesion, jstring telefono) {
    return paso(env, sesion, telefono, "qr", "codigo", 1, 6, "Ese n\xc3\xbamero no vale.");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_codigoDe(JNIEnv *env, jclass c, jstring sesion, jstring codigo) {
    return paso(env, sesion, codigo, "codigo", "contrasena", 1, 5, "Ese c\xc3\xb3" "digo no vale.");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_contrasenaDe(JNIEnv *env, jclass c, jstring sesion, jstring contrasena) {
    return paso(env, sesion, contrasena, "contrasena", "lista", 0, 1, "Esa contrase\xc3\xb1" "a no vale.");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_volverAlQrDe(JNIEnv *env, jclass c, jstring sesion) {
    char *nombre = texto(env, sesion);
    pthread_mutex_lock(&candado);
    Sesion *s = buscar(nombre);
    if (s != NULL && strcmp(s->estado, "lista") != 0) poner(s, "qr", "");
    jstring r = estadoJson(env, s);
    pthread_mutex_unlock(&candado);
    free(nombre);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_aceptarDe(JNIEnv *env, jclass c, jstring sesion, jstring valor) {
    char *nombre = texto(env, sesion), *v = texto(env, valor);
    pthread_mutex_lock(&candado);
    Sesion *p = buscar(nombre), *otra = NULL;
    for (int i = 0; i < SESIONES && otra == NULL; i++)
        if (sesiones[i].usada && strcmp(sesiones[i].estado, "qr") == 0 && strcmp(sesiones[i].qr, v) == 0) otra = &sesiones[i];
    jstring r = NULL;
    if (p == NULL || strcmp(p->estado, "lista") != 0) lanzar(env, "La sesi\xc3\xb3n que aprueba no ha entrado.");
    else if (otra == NULL) lanzar(env, "Ese QR no vale.");
    else { poner(otra, "contrasena", ""); r = estadoJson(env, otra); }
    pthread_mutex_unlock(&candado);
    free(nombre); free(v);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_yoDe(JNIEnv *env, jclass c, jstring sesion) {
    char *nombre = texto(env, sesion);
    pthread_mutex_lock(&candado);
    Sesion *s = buscar(nombre);
    int dentro = s != NULL && strcmp(s->estado, "lista") == 0;
    pthread_mutex_unlock(&candado);
    free(nombre);
    if (!dentro) { lanzar(env, "La sesi\xc3\xb3n no ha entrado."); return NULL; }
    return (*env)->NewStringUTF(env, "{\"id\":1000001,\"nombre\":\"Cuenta sin chats\",\"usuario\":\"\"}");
}

JNIEXPORT void JNICALL Java_com_zaldetec_motor_telegram_Grammers_salirDe(JNIEnv *env, jclass c, jstring sesion) {
    char *nombre = texto(env, sesion);
    pthread_mutex_lock(&candado);
    Sesion *s = buscar(nombre);
    if (s != NULL) {
        if (s->ruta[0]) remove(s->ruta);
        memset(s, 0, sizeof *s);
    }
    pthread_mutex_unlock(&candado);
    free(nombre);
}

JNIEXPORT void JNICALL Java_com_zaldetec_motor_telegram_Grammers_reconectarDe(JNIEnv *env, jclass c, jstring sesion) {
}

JNIEXPORT void JNICALL Java_com_zaldetec_motor_telegram_Grammers_conexiones(JNIEnv *env, jclass c, jint cantidad) {
}

/* La cuenta no tiene chats ni archivos. */

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_buscarDe(JNIEnv *env, jclass c, jstring sesion, jstring consulta) {
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_buscarVideosDe(JNIEnv *env, jclass c, jstring sesion, jstring consulta, jint limite) {
    char *nombre = texto(env, sesion), donde[1100] = "";
    pthread_mutex_lock(&candado);
    Sesion *s = buscar(nombre);
    if (s != NULL && strcmp(s->estado, "lista") == 0 && strrchr(s->ruta, '/') != NULL)
        snprintf(donde, sizeof donde, "%.*s/videos.json", (int) (strrchr(s->ruta, '/') - s->ruta), s->ruta);
    pthread_mutex_unlock(&candado);
    free(nombre);
    char lista[65536] = "[]";
    FILE *f = donde[0] ? fopen(donde, "r") : NULL;
    if (f != NULL) { size_t n = fread(lista, 1, sizeof lista - 1, f); lista[n] = 0; fclose(f); }
    return (*env)->NewStringUTF(env, lista);
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_mensajesDe(JNIEnv *env, jclass c, jstring sesion, jstring chat, jlong desde, jint limite) {
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_porIdsDe(JNIEnv *env, jclass c, jstring sesion, jstring chat, jstring ids) {
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_borrarDe(JNIEnv *env, jclass c, jstring sesion, jstring chat, jstring ids) {
    return (*env)->NewStringUTF(env, "{}");
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_resolverDe(JNIEnv *env, jclass c, jstring sesion, jstring nombre) {
    lanzar(env, "No existe ese usuario.");
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_chatPorIdDe(JNIEnv *env, jclass c, jstring sesion, jlong id) {
    lanzar(env, "La cuenta no est\xc3\xa1 en el chat.");
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_mandarDe(JNIEnv *env, jclass c, jstring sesion, jstring destino, jstring texto_) {
    lanzar(env, "La cuenta no est\xc3\xa1 en el chat.");
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zaldetec_motor_telegram_Grammers_bajarDe(JNIEnv *env, jclass c, jstring sesion, jstring objetivo, jint numero, jstring ruta) {
    lanzar(env, "No existe ese mensaje.");
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_zaldetec_motor_telegram_Grammers_archivo(JNIEnv *env, jclass c, jstring primero, jstring segundo) {
    lanzar(env, "No existe ese archivo.");
    return 0;
}

JNIEXPORT void JNICALL Java_com_zaldetec_motor_telegram_Grammers_leer(JNIEnv *env, jclass c, jint archivo, jlong desde, jint cantidad, jobject destino, jint desplazamiento) {
    lanzar(env, "Ese archivo no est\xc3\xa1 abierto.");
}

JNIEXPORT void JNICALL Java_com_zaldetec_motor_telegram_Grammers_soltar(JNIEnv *env, jclass c, jint archivo) {
}
