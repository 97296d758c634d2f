package com.renredex.ninecam.Utils

/**
 * A width:height ratio reduced by the greatest common divisor, so 1920x1080 and 1280x720 are the
 * same 16:9 ratio. Ordered by its value, so the widest ratio sorts last.
 */
class AspectRatio(x: Int, y: Int) : Comparable<AspectRatio> {

    val x: Int
    val y: Int

    init {
        val gcd = gcd(x, y)
        this.x = x / gcd
        this.y = y / gcd
    }

    fun matches(size: Size): Boolean {
        val gcd = gcd(size.width, size.height)
        return x == size.width / gcd && y == size.height / gcd
    }

    fun toFloat(): Float = x.toFloat() / y

    override fun compareTo(other: AspectRatio): Int = toFloat().compareTo(other.toFloat())

    override fun equals(other: Any?): Boolean = other is AspectRatio && x == other.x && y == other.y

    override fun hashCode(): Int = y xor ((x shl 16) or (x ushr 16))

    override fun toString(): String = x.toString() + ":" + y

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
