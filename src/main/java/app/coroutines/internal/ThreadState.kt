/*
 * Records, for a context with several ThreadContextElement entries, each element and the state it
 * returned on update, in update order, so that restore can undo them in reverse.
 */
package app.coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal class ThreadState(
    @JvmField
    val context: CoroutineContext,
    n: Int,
) {
    private var size = 0

    private val values = arrayOfNulls<Any>(n)
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)

    fun append(element: ThreadContextElement<*>, oldState: Any?) {
        values[size] = oldState
        elements[size++] = element as ThreadContextElement<Any?>
    }

    fun restore(context: CoroutineContext) {
        // Reverse order makes the last element applied the first one restored.
        for (index in (elements.indices).reversed()) {
            elements[index]!!.restoreThreadContext(context, values[index])
        }
    }
}
