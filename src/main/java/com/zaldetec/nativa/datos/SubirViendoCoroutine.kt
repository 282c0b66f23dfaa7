package com.zaldetec.nativa.datos

import java.util.HashSet

import org.json.JSONArray
import org.json.JSONObject

internal class SubirViendoCoroutine {

        /**
         * Returns false only when the upload fails or the server reports a different epoch. Every
         * early exit where nothing needs sending returns true.
         */
        suspend operator fun invoke(): Boolean {
            val cuenta = Cuenta.guardada() ?: return true
            if (!Sincro.empezado) return true
            // cuenta por confirmar o traslado pendiente: aquí no se sube nada
            if (cuenta.has("confirmar") || Traslado.esperando(cuenta)) return true
            val local = Datos.leer("sincro")
            if (!local.has("copia")) return true
            if (local.optString("servidor") != cuenta.optString("servidor")
                || local.optString("usuario") != cuenta.optString("usuario")) return true
            // con un reconciliar a medias, este no mete nada
            if (local.optBoolean("recien") || local.has("copia_horas")
                || local.has("entera")) return true
            // con algo que solo está aquí tampoco
            val aparte = local.optJSONArray("solo_aqui")
            if ((aparte?.length() ?: 0) > 0) return true

            val copia = local.getJSONObject("copia")
            for (tabla in Sincro.TABLAS) {
                // Every table gets an object in the copy, so the later getJSONObject calls on it
                // cannot throw.
                if (!copia.has(tabla)) copia.put(tabla, JSONObject())
            }

            // se cocina igual que un sube de foto, contra la copia
            val llave = cuenta.optString("llave").ifEmpty { null }
            val teniaE = HashSet<String>()
            val pendedorPlay = Sincro.foto(copia, copia, llave, emptySet(), teniaE)
            val ahora = System.currentTimeMillis() / 1000

            // el estampador: local, con comparar canónico contra la copia
            val trasladados = Traidos.leer()
            val entradas = JSONArray()
            for (tabla in Sincro.AL_VER) {
                val deCuenta = copia.getJSONObject(tabla)
                @Suppress("UNCHECKED_CAST")
                val pendientes =
                    pendedorPlay.getValue(tabla) as Map<String, Any?>
                for ((clave, valor) in pendientes) {
                    if (valor == null) continue
                    // adjunto sin traer: este pasa de él
                    val pareja =
                        Sincro.ficheroDe(tabla, clave)
                    if (pareja in teniaE) continue
                    // se compara en canónico y sin "v": lo que ya está
                    // igual en la copia no se sube
                    if (deCuenta.has(clave) && Sincro.canonSinV(
                            deCuenta.opt(clave)
                        ) == Sincro.canonSinV(valor)
                    ) {
                        continue
                    }

                    // el progreso se sube sin "v"; se deja la "v" de la
                    // copia si apunta al mismo enlace
                    val daAPlay: Any? =
                        if (tabla == "progreso" && valor is JSONObject) {
                            // Rebuilt from text, so putting "v" on s never alters the object that
                            // sinV returned.
                            val s = JSONObject(Sincro.sinV(valor).toString())
                            val ya = deCuenta.optJSONObject(clave)
                            if (ya != null) {
                                val yaV = ya.optJSONObject("v")
                                if (yaV != null && Sincro.mismoEnlace(
                                        yaV, s.optJSONObject(
                                            "ref"
                                        )
                                    )
                                ) {
                                    s.put("v", yaV)
                                }
                            }
                            s
                        } else valor
                    // The server time is passed for every table except "progreso".
                    val deServidor = trasladados["$tabla|$clave"] as Long?
                    val hora = Traidos.horaDeSubida(
                        tabla,
                        valor, if (tabla != "progreso") deServidor else null,
                        deCuenta.opt(clave), ahora)
                    // Entry layout is [table, key, value, time]. The seeding below reads indexes
                    // 0, 1 and 2.
                    entradas.put(JSONArray().put(tabla).put(clave).put(daAPlay).put(hora))
                }
            }

            // If nothing differs from the copy, no request is sent.
            if (entradas.length() == 0) return true

            // sube silencioso: si falla, queda para la vuelta de siempre al salir
            val resp = try {
                Sincro.pedir(
                    cuenta.getString("servidor"), "/datos",
                    JSONObject().put("entradas", entradas),
                    cuenta.getString("token")
                )
            } catch (e: FalloCuenta) {
                Log.i(
                    "PlayerStream",
                    "Sincro (viendo algo): no se ha podido subir (${e.message}): al salir, con la vuelta de siempre"
                )
                // Nothing is seeded here, so the same differences are rebuilt and sent on the next
                // attempt.
                return false
            }
            // si el servidor habla de otra época, no se siembra la copia.
            // Respuesta sin "epoca" sigue igual.
            val epoca = resp.optString("epoca")
            if (epoca.isNotEmpty()) {
                val deCasa = local.optString("epoca")
                // A mismatch counts only when both epochs are non-empty. If local has no epoch,
                // any epoch the server sends is accepted.
                if (deCasa.isNotEmpty() && resp.optString("epoca") != local.optString("epoca"))
                    return false
            }
            // lo que el servidor no ha tomado es que allí hay algo más
            // nuevo: no se siembra en la copia
            val noMetidas = HashSet<String>()
            val rechazos = resp.optJSONArray("rechazadas")
            if (rechazos != null) {
                for (i in 0 until rechazos.length()) {
                    val par = rechazos.optJSONArray(i) ?: continue
                    // Built as "table|key", the same form the seeding loop checks against.
                    noMetidas.add("${par.optString(0)}|${par.optString(1)}")
                }
            }
            for (i in 0 until entradas.length()) {
                val e = entradas.getJSONArray(i)
                if ("${e.getString(0)}|${e.getString(1)}" in noMetidas) continue
                // Stores the uploaded value, including any kept "v", in the copy. On the next run
                // this entry compares equal and is skipped, unless the server rejected it.
                copia.getJSONObject(e.getString(0)).put(e.getString(1), e.get(2))
            }
            // The copy is the object nested inside local, so saving local also persists the seeded
            // entries.
            Datos.guardarYa("sincro", local, true)
            val aviso = if (noMetidas.isNotEmpty())
                " (${noMetidas.size} más nuevo en la cuenta: al salir)" else ""
            Log.i("PlayerStream", "Sincro (viendo algo): sube ${entradas.length()} de aquí$aviso")
            return true
        }
    }
