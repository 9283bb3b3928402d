// Stand-in for the IDE: the application and its event thread; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.application

import java.util.concurrent.*
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.*

private val events = LinkedBlockingQueue<Runnable>()

private fun runEvent(event: Runnable) = try { event.run() } catch (t: Throwable) { t.printStackTrace() }

private val edt = Thread({ while (true) runEvent(events.take()) }, "EDT").apply { isDaemon = true; start() }

private object EdtDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = events.put(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

internal fun isEventThread() = Thread.currentThread() === edt

internal fun pumpEventsUntil(done: () -> Boolean) {
    while (!done()) events.poll(10, TimeUnit.MILLISECONDS)?.let { runEvent(it) }
}

internal val readDepth = ThreadLocal.withInitial { 0 }

class Application {
    val isUnitTestMode get() = System.getProperty("idea.is.unit.test").toBoolean()
    val isDispatchThread get() = isEventThread()
    fun invokeLater(runnable: Runnable) = events.put(runnable)

    fun invokeAndWait(runnable: Runnable) {
        if (isEventThread()) return runnable.run()
        val task = FutureTask(runnable, Unit).also { events.put(it) }
        try { task.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    /**
     * This stub takes no read lock, unlike the IDE; it only counts the nesting depth on the
     * calling thread, and ThreadingAssertions checks that count.
     */
    fun <T> runReadAction(computation: () -> T): T {
        readDepth.set(readDepth.get() + 1)
        try { return computation() } finally { readDepth.set(readDepth.get() - 1) }
    }
}

object ApplicationManager {
    private val application = Application()
    @JvmStatic fun getApplication() = application
}

// No locking: a single user drives the stand-in.
suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(action)
