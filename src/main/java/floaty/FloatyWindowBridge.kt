/*
 * Declares how a floating window's position and size, and the screen's size, are read and changed.
 */
package floaty

interface FloatyWindowBridge {
    fun getX(): Int
    fun getY(): Int
    fun getWidth(): Int
    fun getHeight(): Int
    fun getScreenWidth(): Int
    fun getScreenHeight(): Int
    fun updatePosition(x: Int, y: Int)
    fun updateMeasure(width: Int, height: Int)
}
