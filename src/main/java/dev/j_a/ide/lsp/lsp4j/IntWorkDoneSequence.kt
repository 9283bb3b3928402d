package dev.j_a.ide.lsp.lsp4j

import java.util.concurrent.atomic.AtomicInteger

/** Numbers the progress tokens that the client creates. */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    fun next(): Int = last.incrementAndGet()
}
