package com.zaldetec.nativa.tv

// Escribe un canal Stalker (classId 0) o Xtream (resto) con la escritura y fuente capturadas.
class TvLambda2(
    val escritura: BaseTv.Escritura,
    val tv: FuenteTv,
    val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        // Any classId other than 0 treats the argument as a CanalXtream.
        return when (classId) {
            0 -> Tv.lambdaEscribirCanalStalker(escritura, tv, p0 as CanalStalker)
            else -> Tv.lambdaEscribirCanalXtream(escritura, tv, p0 as CanalXtream)
        }
    }
}
