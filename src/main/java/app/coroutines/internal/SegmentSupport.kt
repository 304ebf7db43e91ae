/*
 * Helpers for values that hold either a Segment or the Symbol.closed() marker: asSegment throws
 * IllegalStateException on the marker, and isNotFound tests for it.
 */
package app.coroutines.internal

@Suppress("NOTHING_TO_INLINE")
inline fun Any?.identity(): Any? = this

@Suppress("NOTHING_TO_INLINE")
inline fun Any?.asSegment(): Segment<*> = (if (this === Symbol.closed()) throw IllegalStateException("Does not contain segment") else this) as Segment<*>

@Suppress("NOTHING_TO_INLINE")
inline fun Any?.isNotFound(): Boolean = this === Symbol.closed()
