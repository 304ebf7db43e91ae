/*
 * Defines a false-condition marker, and unwraps a NodeRef to its node or otherwise casts the value
 * to LockFreeNode.
 */
package app.coroutines.internal

val CONDITION_FALSE: Any = Marker("CONDITION_FALSE")

@Suppress("NOTHING_TO_INLINE")
inline fun Any?.asLockFreeNode(): LockFreeNode {
    val ref = this as? NodeRef
    return ref?.node ?: this as LockFreeNode
}
