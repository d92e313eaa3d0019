/*
 * A test helper that turns a module's promise into a blocking call, so a test can assert on
 * whatever the promise settled with.
 */
package com.evsadex.cutemusic

import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** What a rejected promise was handed. */
class Rejected(val arguments: List<Any?>)

/**
 * Makes a module call with a promise and waits for it: the resolved value, or a [Rejected].
 * React Native's PromiseImpl rejects through native maps, so the promise is a plain proxy.
 */
fun settle(call: (Promise) -> Unit): Any? {
    val done = CountDownLatch(1)
    var result: Any? = null
    call(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, arguments ->
        result = if (method.name == "resolve") arguments[0] else Rejected(arguments.toList())
        done.countDown()
    } as Promise)
    /**
     * Twenty seconds bounds a promise that never settles, and await also makes the result written
     * on another thread visible here.
     */
    assertTrue("the promise settles", done.await(20, TimeUnit.SECONDS))
    return result
}
