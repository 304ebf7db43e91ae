/*
 * Holds a small collection in a single Any? value to avoid allocating in the common cases. A null
 * value means empty, and a lone element is held as itself. Two or more elements live in an
 * ArrayList.
 */
package app.coroutines.internal

import java.util.ArrayList

typealias InlineList<E> = Any?

@Suppress("NOTHING_TO_INLINE")
inline fun <E> InlineList(holder: Any? = null): InlineList<E> = holder

@Suppress("NOTHING_TO_INLINE")
inline fun <E : Any> InlineList<E>.plus(element: E): InlineList<E> = when (this) {
    null -> element // 0 -> 1
    is ArrayList<*> -> { // 2+
        @Suppress("UNCHECKED_CAST")
        val list = this as ArrayList<E>
        list.add(element)
        list
    }

    else -> { // 1 -> 2
        // Capacity 4 leaves room for two more additions before the list has to resize.
        ArrayList<E>(4).apply {
            add(this@plus as E)
            add(element)
        }
    }
}
