package com.zaldetec.nativa.datos;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Los ids que esta cuenta acaba de traer, guardados una semana con su hora para que ganen
 * a los borrados de la cuenta. Cada clave es tipo|perfil|id.
 */
public final class Traidos {

    public static final long DURAN = 604800L;
    public static final String FICHERO = "traidos";
    public static final Traidos INSTANCE = new Traidos();

    private Traidos() {
    }

    /**
     * Apunta unos ids de un tipo del perfil con su sello. Los caducos se tiran al paso.
     */
    public static synchronized void apuntar(String tipo, String perfil, Collection<String> ids) throws JSONException {
        // An empty collection writes nothing and logs nothing.
        if (!ids.isEmpty()) {
            long ahora = System.currentTimeMillis() / 1000;
            JSONObject json = new JSONObject();
            // leer() has already dropped expired stamps, so rewriting the whole file also clears
            // them out.
            for (Map.Entry<String, Long> entrada : leer().entrySet()) {
                json.put(entrada.getKey(), entrada.getValue().longValue());
            }
            for (String id : ids) {
                StringBuilder sb = new StringBuilder();
                sb.append(tipo);
                sb.append('|');
                sb.append(perfil);
                StringBuilder sb2 = new StringBuilder();
                sb2.append(sb.toString());
                sb2.append('|');
                sb2.append(id);
                // The key is, for example, "progreso|p1|42". An id that is already present gets
                // the new time.
                json.put(sb2.toString(), ahora);
            }
            // The whole file is rewritten here. synchronized stops two calls on this object from
            // losing each other's ids.
            Datos.INSTANCE.guardarYa(FICHERO, json, true);
            Log.INSTANCE.i("PlayerStream", "Traídos: " + ids.size() + " de " + tipo + " del perfil " + perfil + " (ganan a los borrados de la cuenta)");
        }
    }

    /**
     * La hora que vale: la mayor de las dos, salvo en un progreso marcado «fuera», donde
     * manda la propia.
     */
    public static long horaDe(String tipo, long hora, Long otra, boolean fuera) {
        // Example: hora 100 and otra 200 give 200. For "progreso" with fuera true, the result is
        // 100.
        if (otra == null) {
            return hora;
        }
        if (!tipo.equals("progreso") || !fuera) {
            return Math.max(hora, otra.longValue());
        }
        return hora;
    }

    /** La hora de una subida: el «cuando» del pendiente si lo tiene, o la dada, pasada por [horaDe]. */
    public static long horaDeSubida(String tipo, Object pendiente, Long otra, Object agregada, long hora) {
        Long cuando;
        boolean fuera;
        JSONObject estado = null;
        JSONObject pendienteJson = pendiente instanceof JSONObject ? (JSONObject) pendiente : null;
        if (pendienteJson == null) {
            cuando = null;
        } else {
            Long valor = Long.valueOf(pendienteJson.optLong("cuando", 0L));
            // A "cuando" of 0, a negative value or a missing one counts as absent, and the given
            // hora is kept.
            cuando = valor.longValue() > 0 ? valor : null;
        }
        if (cuando != null) {
            hora = cuando.longValue();
        }
        long horaFinal = hora;
        // A pendiente or agregada that is not a JSONObject is treated as missing, and then fuera
        // is false.
        JSONObject agregadaJson = agregada instanceof JSONObject ? (JSONObject) agregada : null;
        if (agregadaJson != null) {
            estado = agregadaJson;
        }
        if (estado == null) {
            fuera = false;
        } else {
            fuera = estado.optBoolean("fuera");
        }
        return horaDe(tipo, horaFinal, otra, fuera);
    }

    public static Map<String, Long> leer() {
        long ahora = System.currentTimeMillis() / 1000;
        JSONObject guardado = Datos.INSTANCE.leer(FICHERO);
        Map<String, Long> map = new LinkedHashMap<>();
        Iterator iterator = guardado.keys();
        while (iterator.hasNext()) {
            String clave = (String) iterator.next();
            // optLong returns 0 for non-numeric values, so those entries are thrown out below.
            map.put(clave, Long.valueOf(guardado.optLong(clave)));
        }
        Map<String, Long> vigentes = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            long longValue = ((Number) entry.getValue()).longValue();
            // The stamps are in seconds. An entry exactly 604800 s old, one week, is already
            // dropped.
            if (longValue > 0 && ahora - longValue < DURAN) {
                vigentes.put(entry.getKey(), entry.getValue());
            }
        }
        return vigentes;
    }
}
