package com.zaldetec.nativa.usenet

/** Una publicación NZB leída: sus archivos, en el orden del NZB. */
class Nzb(val archivos: List<ArchivoNzb>) {
    companion object {
        private val ARCHIVO = Regex("""<file\b([^>]*)>(.*?)</file>""", RegexOption.DOT_MATCHES_ALL)
        private val ATRIBUTO = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
        private val GRUPO = Regex("""<group\b[^>]*>(.*?)</group>""", RegexOption.DOT_MATCHES_ALL)
        private val SEGMENTO = Regex("""<segment\b([^>]*)>(.*?)</segment>""", RegexOption.DOT_MATCHES_ALL)
        private val ENTIDAD = Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|lt|gt|quot|apos);""")

        /** Lee el XML de un NZB. */
        fun leer(xml: ByteArray): Nzb {
            val texto = String(xml, Charsets.UTF_8)
            val archivos = ARCHIVO.findAll(texto).map { f ->
                val attrs = atributos(f.groupValues[1])
                val grupos = GRUPO.findAll(f.groupValues[2]).map { xml(it.groupValues[1].trim()) }.toList()
                val segmentos = SEGMENTO.findAll(f.groupValues[2]).map { s ->
                    val a = atributos(s.groupValues[1])
                    Segmento(a["number"]?.toIntOrNull() ?: 0, a["bytes"]?.toLongOrNull() ?: 0L, xml(s.groupValues[2].trim()))
                }.toList()
                ArchivoNzb(attrs["subject"] ?: "", attrs["date"]?.toLongOrNull() ?: 0L, grupos, segmentos)
            }.toList()
            if (archivos.isEmpty()) throw ErrorUsenet("el NZB no trae archivos")
            return Nzb(archivos)
        }

        private fun atributos(texto: String): Map<String, String> =
            ATRIBUTO.findAll(texto).associate { it.groupValues[1].lowercase() to xml(it.groupValues[2].ifEmpty { it.groupValues[3] }) }

        /** Quita las entidades del XML (&amp;, &#39; ...). */
        fun xml(texto: String): String = ENTIDAD.replace(texto) { m ->
            when (val e = m.groupValues[1]) {
                "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                else -> (if (e.startsWith("#x")) e.substring(2).toIntOrNull(16) else e.substring(1).toIntOrNull())
                    ?.let { String(Character.toChars(it)) } ?: m.value
            }
        }

        /** El nombre del archivo que dice el asunto: lo que va entre comillas o, si no hay, el asunto sin su «yEnc (n/m)». */
        fun nombreDelAsunto(asunto: String): String =
            Regex("\"([^\"]+)\"").find(asunto)?.groupValues?.get(1)?.trim()
                ?: asunto.replace(Regex("""\s*yEnc\s*(\(\d+/\d+\))?\s*$""", RegexOption.IGNORE_CASE), "").trim()
    }
}
