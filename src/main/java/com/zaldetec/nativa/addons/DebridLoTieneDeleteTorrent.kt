package com.zaldetec.nativa.addons

private suspend fun Debrid.loTieneDeleteTorrent(id: String, clave: String) {
    Debrid.run {
        // The id goes in the path with HTTP DELETE; reintentar stays at its default.
        pedir("https://api.real-debrid.com/rest/1.0/torrents/delete/$id", clave, metodo = "DELETE")
    }
}
