// Stand-in for the IDE: cancellable blocking runs; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.progress

import kotlinx.coroutines.*

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
