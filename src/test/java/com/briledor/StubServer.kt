package com.briledor

import android.content.Context
import android.os.Looper
import com.briledor.entities.Connection
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.HomeServer

/**
 * Starts the stand-in server of stubs/ on a free port of this machine and saves it as the host.
 */
fun startServer(context: Context): HomeServer {
    val server = HomeServer(0)
    Connection.saveHost(context, "http://localhost:${server.server.address.port}")
    return server
}

/**
 * Runs the main looper until [done] holds, while Apollo's calls go on in their own threads.
 */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    fail("Timed out")
}
