/*
 * Installs the ThreadContextElement entries of a coroutine context on the current thread and later
 * undoes them. countAll folds the context into a compact count state, and updateThreadContext uses
 * that state to apply every element and return a token. restoreThreadContext must then be given
 * the same context and that token. The token is NO_THREAD_ELEMENTS when there are no such
 * elements, the single element's own previous state when there is exactly one, or a ThreadState
 * holding each element with its previous state.
 */
package app.coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

object ThreadContext {
    @JvmField
    val NO_THREAD_ELEMENTS = Marker("NO_THREAD_ELEMENTS")

    private val countFold = CountFold as Function2<Any?, CoroutineContext.Element, Any?>

    private object CountFold : Function2<Any?, CoroutineContext.Element, Any?> {
        // Folding from 0 yields 0 when there are no elements, and the element itself after the
        // first one. After that it yields a count: a second element sees a non-Int, takes 1 and
        // returns 2, and a third returns 3.
        override fun invoke(countAll: Any?, oldState: CoroutineContext.Element): Any? {
            if (oldState !is ThreadContextElement<*>) return countAll
            val ts = countAll as? Int ?: 1
            return if (ts == 0) oldState else ts + 1
        }
    }

    private val findFold = FindFoldFunction
    private val updateFold = UpdateFoldFunction

    private object FindFoldFunction : Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> {
        override fun invoke(
            other: ThreadContextElement<*>?,
            context: CoroutineContext.Element
        ): ThreadContextElement<*>? {
            // Keeps the first ThreadContextElement met during the fold and ignores every later
            // one.
            val element = if (other != null) return other else context
            return element as? ThreadContextElement<*>
        }
    }

    private object UpdateFoldFunction : Function2<ThreadState, CoroutineContext.Element, ThreadState> {
        override fun invoke(ts: ThreadState, context: CoroutineContext.Element): ThreadState {
            if (context !is ThreadContextElement<*>) return ts

            val oldState = context.updateThreadContext(ts.context)
            ts.append(context, oldState)
            return ts
        }
    }

    fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
        // A non-null oldState skips the count, so a caller that already holds the countAll result
        // can pass it in.
        val old = oldState ?: context.countAll()
        return when {
            old === 0 ->
                NO_THREAD_ELEMENTS

            old is Int ->
                context.fold(
                    initial = ThreadState(
                        context = context,
                        n = old,
                    ),
                    operation = updateFold
                )

            else -> {
                (old as ThreadContextElement<Any?>).updateThreadContext(context)
            }
        }
    }

    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return

        when (oldState) {
            is ThreadState -> {
                oldState.restore(context)
            }

            else -> {
                // Single-element case: the fold finds that element again so it can restore its own
                // saved state.
                val element = context.fold(null, findFold) as ThreadContextElement<Any?>
                element.restoreThreadContext(context, oldState)
            }
        }
    }

    /**
     * Gives 0, the single element, or the count, as traced in CountFold.
     */
    fun CoroutineContext.countAll(): Any = fold(0, countFold)!!
}
