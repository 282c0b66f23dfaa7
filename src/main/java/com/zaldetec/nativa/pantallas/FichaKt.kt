package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Renovar
import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Loads sheet, credits, logo and trailer in parallel, then refreshes the sheet and, for series, its season counts.
internal suspend fun pantallaFichaCarga(clave: String, tipo: String, tmdb: String, f: MutableState<JSONObject?>, cred: MutableState<JSONObject?>, logo: MutableState<Logo?>, trailer: MutableState<String?>, cargado: MutableState<Boolean>) { coroutineScope { val dFicha = async { buscarFicha(clave) }; val dCred = async { cargarCreditos(clave) }; val dLogo = async { cargarLogo(dFicha, clave) }; val dTrailer = async { val fd = dFicha.await() ?: f.value; withTimeoutOrNull(1500) { Tmdb.trailer(clave, fd?.optString("original_language") ?: "") } }; val fd = dFicha.await(); val cr = dCred.await(); val lg = dLogo.await(); val tr = dTrailer.await(); f.value = fd ?: f.value; cred.value = cr; logo.value = lg; if (tr != null) trailer.value = tr }; cargado.value = true; val serverFicha = Tmdb.ficha(clave); Renovar.alAbrir(clave, serverFicha, { Tmdb.traer(clave, true) }, { f.value = it }); if (trailer.value == null) trailer.value = Tmdb.trailer(clave, f.value?.optString("original_language") ?: ""); if (tipo != "serie" || Tmdb.addonDe(clave) == null) return; Tmdb.temporadasDeTvdb(tmdb); val fresca = Tmdb.ficha(clave) ?: return; val actual = f.value; when { actual == null -> f.value = fresca; fresca.optInt("number_of_seasons") != actual.optInt("number_of_seasons") -> f.value = fresca; fresca.optInt("number_of_episodes") != actual.optInt("number_of_episodes") -> f.value = fresca; else -> Unit } }
