/*
 * Adds two Ints as a function object.
 */
package com.zaldetec.nativa.reproductor

private object SumaEnteros : (Int, Int) -> Int {
	/**
	 * Overflow wraps: Int.MAX_VALUE + 1 gives Int.MIN_VALUE.
	 */
	override fun invoke(p1: Int, p2: Int)
		= p1 + p2
}
