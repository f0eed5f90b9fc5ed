package app.flow

import app.flow.internal.SafeCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.coroutineContext

/**
 * An open implementation of [Flow] suitable for building other useful flow operators.
 *
 * To use this class you need to implement the [collectSafely] method that will be called whenever a terminal
 * operator collects values from this flow. Implementations of [collectSafely] should emit values to the
 * [collector] by calling its [FlowCollector.emit] function.
 */
public abstract class AbstractFlow<T> : Flow<T> {

    /**
     * Implementations of [collectSafely] should emit values to the [collector] by calling its
     * [FlowCollector.emit] function.
     */
    public abstract suspend fun collectSafely(collector: FlowCollector<T>)

    /**
     * collect is final so every emission goes through the SafeCollector, and the finally block
     * releases it even when collectSafely throws or is cancelled.
     */
    final override suspend fun collect(collector: FlowCollector<T>) {
        // Emissions go through a collector bound to the caller's context
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectSafely(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }
}
