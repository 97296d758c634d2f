/*
 * Holds a width and height pair with value equality, a widthxheight text form, and ordering by
 * pixel area.
 */
package com.renredex.ninecam.Utils

class Size(val width: Int, val height: Int) : Comparable<Size> {

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }
        if (other is Size) {
            return this.width == other.width && this.height == other.height
        }
        return false
    }

    override fun toString(): String {
        return width.toString() + "x" + height
    }

    /**
     * Size(1, 2) rotates width 1 to 65536, and xor with height 2 gives 65538.
     */
    override fun hashCode(): Int {
        // rotate width by 16 bits before mixing with height
        return height xor ((width shl 16) or (width ushr 16))
    }

    /**
     * Sizes are ordered by area difference, so 4x3 against 2x2 gives 8, and 2x3 against 3x2 gives
     * 0 even though equals is false.
     */
    override fun compareTo(another: Size): Int {
        return this.width * this.height - another.width * another.height
    }
}
