// Stand-in for the IDE: logging to System.err; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
    /**
     * Debug output here depends only on the idea.log.debug system property, not on the IDE's log
     * configuration for each category.
     */
    val isDebugEnabled get() = System.getProperty("idea.log.debug").toBoolean()
    fun debug(message: String?) = debug(message, null)
    fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) log("DEBUG", message, t) }
    fun info(message: String?) = log("INFO", message, null)
    fun warn(message: String?) = log("WARN", message, null)
    fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
    fun error(message: String?) = log("ERROR", message, null)
    fun error(message: String?, t: Throwable?) = log("ERROR", message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        try { System.err.println("[$level $category] $message" + if (t == null) "" else ": $t") } catch (e: Throwable) {}
    }

    companion object {
        @JvmStatic fun getInstance(category: String) = Logger(category)
        @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)
    }
}
