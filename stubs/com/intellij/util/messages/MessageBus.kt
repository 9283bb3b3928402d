// Stand-in for the IDE: the message bus; plain behaviour so that the library runs outside the IDE.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each call on a topic's publisher proxy, in order of subscription, to every handler
 * subscribed to that same topic object through a connection; disconnect removes only that
 * connection's handlers.
 */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

internal class Subscription(val topic: Topic<*>, val handler: Any)

class MessageBus {
    internal val subscriptions = CopyOnWriteArrayList<Subscription>()

    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val cls = topic.listenerClass
        return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, m, args ->
            when {
                m.declaringClass != Any::class.java -> {
                    for (s in subscriptions) if (s.topic === topic) {
                        try { m.invoke(s.handler, *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.targetException }
                    }
                    null
                }
                m.name == "equals" -> proxy === args[0]
                m.name == "hashCode" -> System.identityHashCode(proxy)
                else -> "publisher of ${topic.displayName}"
            }
        })
    }

    fun connect() = MessageBusConnection(this)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
    private val own = CopyOnWriteArrayList<Subscription>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        Subscription(topic, handler).let { own += it; bus.subscriptions += it }
    }

    fun disconnect() {
        bus.subscriptions.removeAll(own.toSet())
        own.clear()
    }
}
