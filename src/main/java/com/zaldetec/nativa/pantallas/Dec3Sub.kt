/*
 * Holds four fixed Int values and two mutable Ints that start at zero.
 */
package com.zaldetec.nativa.pantallas

class Dec3Sub(val fscod:Int,val bsid:Int,val acmod:Int,val lfeon:Int){var dep=0
var loc=0}
