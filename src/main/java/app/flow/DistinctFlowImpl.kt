/*
 * Forwards an upstream value only when its transformed key is not equivalent to the key of the
 * last forwarded value. For example, keys 1, 1, 2 emit the first and third values.
 */
package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A private sentinel lets a null first key still count as new.
 */
private val UNINITIALIZED = Any()

internal class DistinctFlowImpl<T>(
    private val upstream: Flow<T>,
    internal val transform: (T) -> Any?,
    internal val areEquivalent: (Any?, Any?) -> Boolean
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        var previousKey: Any? = UNINITIALIZED
        upstream.collect { value ->
            val transformed = transform(value)
            val oldKey = previousKey
            if (oldKey === UNINITIALIZED || !areEquivalent(oldKey, transformed)) {
                previousKey = transformed
                collector.emit(value)
            }
        }
    }
}
