/*
 * Single-argument function object whose classId picks which helper receives the stored string and
 * the argument.
 */
package com.zaldetec.nativa.addons

import org.json.JSONArray

internal class AddonsLambda12 (@JvmField val  valor:String,val classId:Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any {
        // Any classId outside 0–2 takes the Enlace branch; a mismatched argument type throws
        // ClassCastException.
        return when(classId) {
            0 -> Addons.r8lambdalP6AZB5YU1vsBrHceoSEUfYkGUw(valor,p1 as AddonPuesto)
            1 -> Enlaces.r8lambda2n2fsSu_Uwgme9VyLmle48Lj5Jw(valor,p1 as AddonPuesto)
            2 -> Enlaces.r8lambda3wHsU3jatlTnU5LzDIt2zRmXA9I(valor,p1 as JSONArray)
            else -> Enlaces.EnVivo.r8lambdalZmEKRvoq5gtYQzegGvOMmUEtGg(valor,p1 as Enlace)
        }
    }
}
