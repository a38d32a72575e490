/*
 * Declares a single-method callback whose value may be null.
 */
package callback

fun interface Callback<T> {
    fun call(value: T?)
}
