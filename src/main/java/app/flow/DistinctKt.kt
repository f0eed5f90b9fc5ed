/*
 * Gives flows distinctUntilChanged, using identity keys compared with ==. It returns an existing
 * DistinctFlowImpl unchanged when it already uses these same function objects.
 */
package app.flow

import kotlinx.coroutines.flow.Flow

public fun <T> Flow<T>.distinctUntilChanged(): Flow<T> = distinctFlow(this, identity, defaultComparator)

private fun <T> distinctFlow(
    flow: Flow<T>,
    transform: (T) -> Any?,
    areEquivalent: (Any?, Any?) -> Boolean
): Flow<T> {
    if (flow is DistinctFlowImpl<T>) {
        if (flow.transform === transform &&
            flow.areEquivalent === areEquivalent ) {

            // Structural equality is equivalent to referential equality for functions
            return flow
        }
    }
    return DistinctFlowImpl(flow, transform, areEquivalent)
}

/**
 * These single shared instances let the === checks match on repeated calls, so the wrappers do not
 * stack.
 */
private val identity: (Any?) -> Any? = { it }
private val defaultComparator: (Any?, Any?) -> Boolean = { a, b -> a == b }
