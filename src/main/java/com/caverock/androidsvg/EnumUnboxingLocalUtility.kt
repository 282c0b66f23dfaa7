/*
 * Small standalone helpers that join strings for logging or notes, look up SVG unit names, read
 * JSON values, assert non-null arguments, append to builders, and wrap Compose, coroutine and
 * elliptic-curve calls. The functions share no state and need no call order, since each works only
 * on its own arguments. Several overloads reuse one name with different parameter types, so
 * callers pick among them by argument type.
 */
package com.caverock.androidsvg

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import com.google.android.datatransport.runtime.`TransportImpl$$ExternalSyntheticLambda0`
import com.google.android.gms.internal.cast.zzwr
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.pantallas.apuntar
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import okio.`Buffer$$ExternalSyntheticBUOutline1`
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.math.ec.ECFieldElement
import org.json.JSONObject
import org.xml.sax.Attributes

fun concat4(a: String, b: String, c: String, d: String): String =
    a + b + c + d

fun noteConcat(a: String, b: String, c: String) {
    // Joins the three parts in order into a single message and passes it to apuntar.
    apuntar(java.lang.StringBuilder(a).append(b).append(c).toString())
}

// Maps an SVG unit name to its 1-based position; 0 when the name is null or unknown.
fun Companion_Unit_fromString(string: String?): Int {
    // Matching is exact and case-sensitive: "cm" returns 5 and "percent" returns 9, while "PX" or
    // "%" matches nothing and falls through to the message call below.
    if (string != null) {
        if (string == "px")
            return 1
        if (string == "em")
            return 2
        if (string == "ex")
            return 3
        if (string == "in")
            return 4
        if (string == "cm")
            return 5
        if (string == "mm")
            return 6
        if (string == "pt")
            return 7
        if (string == "pc")
            return 8
        if (string == "percent")
            return 9
        // The message ends with the name that was not matched, and 0 is returned only if this call
        // returns normally.
        `TransportImpl$$ExternalSyntheticLambda0`.`m$6`("No enum constant com.caverock.androidsvg.SVG.Unit.$string")
    } else {
        `Buffer$$ExternalSyntheticBUOutline1`.`m$5`("Name is null")
    }
    return 0
}

fun sum4(a: Int, b: Int, c: Int, d: Int): Int =
    a + b + c + d

fun tracelnI(a: String, b: String, c: String, log: Log, tag: String) {
    // Joins the three parts and logs the result at info level under the given tag.
    log.i(tag, java.lang.StringBuilder(a).append(b).append(c).toString())
}

fun concat4(a: Int, b: Int, c: Int, d: Int): Int =
    zzwr.zzz(a) + b + c + d

fun JSONObject.optStringLength(key: String): Int =
    optString(key).length

fun Attributes.getAttrOrdinal(index: Int): Int =
    SVGParser.SVGAttr.fromString(this.getLocalName(index)).ordinal

fun concat4(a: Long, b: Long, c: Long, d: Long): Long =
    a * b + c + d

fun rememberIntState(i: Int, impl: ComposerImpl): ParcelableSnapshotMutableIntState {
    // The state starts at i and is stored as the composer's remembered value before it is
    // returned.
    val state = ParcelableSnapshotMutableIntState(i)
    impl.updateRememberedValue(state)
    return state
}

fun trim(a: String, b: String): String =
    b.trim().toString()

fun concat3(a: Int, b: Int, c: Int): Int =
    zzwr.zzz(a) + b + c

fun optStringOf(name: String, key: String, obj: JSONObject): String =
    obj.optString(key)

fun concatClassName(parameters: CipherParameters, s: String): String =
    s + parameters.javaClass.name

fun buildWithLong(a: String, b: String, c: String, l: Long): StringBuilder =
    java.lang.StringBuilder(a).append(b).append(c).append(l)

fun JSONObject.keySequence(): Sequence<String> =
    keys().asSequence()

fun CoroutineScope(ones: Seguro, coroutineContext: CoroutineContext): CoroutineScope =
    CoroutineScope(coroutineContext + ones.atrapar)

fun obtieneNumPuntoApuntador(a: ECFieldElement, b: ECFieldElement, c: ECFieldElement): ECFieldElement =
    a.square().add(b).add(c)

// Throws NullPointerException if any argument is null.
fun checkNotNull3(a: String?, b: String?, c: String?) {
    a!!
    b!!
    c!!
}

fun tracelnW(a: String, b: String, c: String, log: Log, tag: String) {
    // Same joining as tracelnI, but logs at warning level.
    log.w(tag, java.lang.StringBuilder(a).append(b).append(c).toString())
}

// Throws NullPointerException if any argument is null.
fun checkNotNull5(a: String?, b: String?, c: String?, d: String?, e: String?) {
    a!!
    b!!
    c!!
    d!!
    e!!
}

fun StringBuilder.appendI(a: String, log: Log, tag: String) {
    this.append(a)
    // The whole builder is logged after the append, so each call repeats everything accumulated so
    // far.
    log.i(tag, this.toString())
}

fun append(sb: StringBuilder, a: String, b: String, c: String, d: String) {
    sb.append(a)
    sb.append(b)
    sb.append(c)
    sb.append(d)
}

fun ASN1ObjectIdentifier.append(a: String, b: String, c: String, d: String) {
    this.branch(a)
    this.branch(b)
    this.branch(c)
    this.branch(d)
}
