/*
 * Finds TVs on the local network by sending one UDP broadcast to port 8924. It then collects JSON
 * replies until `espera` milliseconds have passed. Each distinct sender IP becomes one
 * EnTele.Tele, kept in arrival order. alHallar is called for each new TV as soon as it is found,
 * and the full list is returned at the end.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Log
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope

/**
 * Sareko teleak UDP broadcast bidez bilatzen ditu, `espera` milisegundoz.
 */
internal class EnTeleBuscar2(
  private val espera: Long,
  private val alHallar: Function1<EnTele.Tele, Unit>?,
) {
  public suspend operator fun invoke(p1: CoroutineScope): List<EnTele.Tele> {
    val res: LinkedHashMap<String, EnTele.Tele> = LinkedHashMap<String, EnTele.Tele>()
    val mia: String = EnTele.marca()
    try {
      DatagramSocket().use { s ->
        s.setBroadcast(true)
        // The 300 ms timeout makes receive return regularly, so the loop can check the deadline.
        // As a result, the search may run up to about 300 ms past `espera`.
        s.setSoTimeout(300)
        val payload: ByteArray = "PLAYERSTREAM_TELE?".toByteArray(Charsets.UTF_8)
        s.send(DatagramPacket(payload, payload.size,
            InetAddress.getByName("255.255.255.255"), 8924))
        val stop: Long = System.currentTimeMillis() + espera
        val buf: ByteArray = ByteArray(1024)
        // If espera is zero or negative, no reply is read and an empty list is returned.
        while (System.currentTimeMillis() < stop) {
          // All packets share one 1024-byte buffer. A longer reply is cut short and will then most
          // likely fail JSON parsing.
          val pkt: DatagramPacket = DatagramPacket(buf, 1024)
          try {
            s.receive(pkt)
          } catch (e: SocketTimeoutException) {
            continue
          }
          // Replies that are not valid JSON are skipped without ending the search.
          val o: JSONObject = try {
            JSONObject(String(pkt.getData(), 0, pkt.getLength(), Charsets.UTF_8))
          } catch (e: Exception) {
            continue
          }
          if (o.optString("app") == "PlayerStream") {
            // La respuesta de este mismo aparato no es otra tele.
            if (NetworkInterface.getByInetAddress(pkt.getAddress()) != null) continue
            val ip: String = pkt.getAddress().getHostAddress() ?: continue
            // A missing "cifra" defaults to 0, which means false.
            val cifra: Boolean = o.optInt("cifra", 0) >= 1
            // Only the first reply from each IP is kept; later replies from the same IP are
            // ignored.
            if (!res.containsKey(ip)) {
              val nombre: String = o.optString("nombre").ifEmpty {
                  ip
                }
              val puerto: Int = o.optInt("puerto", 8925)
              val esta: EnTele.Tele = EnTele.Tele(nombre, ip, puerto, cifra,
                  cifra && mia.isNotEmpty() && o.optString("marca") == mia)
              res.put(ip, esta)
              alHallar?.invoke(esta)
            }
          }
        }
      }
    } catch (e: Exception) {
      // Any other error ends the search. The TVs found before the error are still returned.
      Log.w("PlayerStream", "EnTele, buscar teles: " + e.javaClass.getSimpleName())
    }
    return res.values.toList()
  }
}
