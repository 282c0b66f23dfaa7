/*
 * Runnable that, when run, casts its single target and passes it to one helper chosen by classId.
 * It produces no result, so any effect comes from the helper itself.
 */
package com.zaldetec.nativa.reproductor

import android.app.Activity

class ReproductorExternalSyntheticLambda14(val classId: Int, val target: Any?) : Runnable {

    override fun run() {
        when (classId) {
            // ClassIds 0 to 4 all expect a Reproductor target.
            0 -> Reproductor.`$r8$lambda$3pYZIZKKIM_1AonJchb3I5PBVNc`(target as Reproductor)
            1 -> `Reproductor$3`.`$r8$lambda$7tG_JekAYBrfXJzNAg8JjJEuJmQ`(target as Reproductor)
            2 -> `Reproductor$fabrica$1$buildVideoRenderers$1`.`$r8$lambda$hXnNI5j8HzE6SxDSSA3CsGnXs7U`(target as Reproductor)
            3 -> `Reproductor$fabrica$1$buildVideoRenderers$1`.`$r8$lambda$H_cKA_9XIXkBDnImfo8rA1HRnU4`(target as Reproductor)
            4 -> `Reproductor$fabrica$1$buildVideoRenderers$1`.`$r8$lambda$z_8Jsd0PkxdvNIU6mowmP73Kq18`(target as Reproductor)
            else -> FrecuenciaDeInterfaz.`$r8$lambda$b5zRChQMxe5Nu3xmEdYYddjBZuQ`(target as Activity)
        }
    }
}
