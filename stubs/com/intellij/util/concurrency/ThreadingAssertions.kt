// Stand-in for the IDE: threading assertions; plain behaviour so that the library runs outside the IDE.
package com.intellij.util.concurrency

import com.intellij.openapi.application.*
import com.intellij.openapi.command.writeDepth

object ThreadingAssertions {
    @JvmStatic fun assertEventDispatchThread() = check(isEventThread()) { "Not on the EDT" }
    @JvmStatic fun assertReadAccess() = check(isEventThread() || readDepth.get() > 0 || writeDepth.get() > 0) { "No read access" }
    @JvmStatic fun assertWriteAccess() = check(writeDepth.get() > 0) { "Not in a write action" }
}
