/*
 * Shared steps for the widget and activity tests: start the stub server and save it as the host,
 * pump the main looper while background calls finish, launch a configure activity for a widget id,
 * and confirm the add result. The last helper walks one configure activity through its three
 * refusal cases in a fixed order.
 */
package com.briledor

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import com.briledor.activities.HostSelectionActivity
import com.briledor.entities.Connection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HomeServer

/**
 * Starts the stand-in server of stubs/ on a free port of this machine and saves it as the host.
 */
fun startServer(context: Context): HomeServer {
    // Port 0 lets the system pick a free port. The real port is read back from the started
    // HttpServer to build the saved host URL.
    val server = HomeServer(0)
    Connection.saveHost(context, "http://localhost:${server.server.address.port}")
    return server
}

/**
 * Runs the main looper until [done] holds, while Apollo's calls go on in their own threads.
 */
fun waitUntil(done: () -> Boolean) {
    // At most 200 rounds of idling plus a 25 ms sleep, roughly five seconds, run before the test
    // fails.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    fail("Timed out")
}

/**
 * Waits until Apollo's answer has filled [spinner], then gives the items as the spinner shows them.
 */
fun itemsOf(spinner: Spinner): List<String> {
    waitUntil { spinner.adapter != null }
    return (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
}

/**
 * Launches a widget's configure activity as the widget host does, for [appWidgetId] if given.
 */
fun <T : Activity> configure(activityClass: Class<T>, appWidgetId: Int?): T {
    val intent = Intent(RuntimeEnvironment.getApplication(), activityClass)
    // A null id adds no extra, which is how the tests reach the case where the activity must
    // finish at once.
    appWidgetId?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/**
 * Taps add_button and checks that the activity hands the widget id back with RESULT_OK.
 */
fun add(activity: Activity, appWidgetId: Int) {
    activity.findViewById<View>(R.id.add_button).performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    // Reading with a default of 0 makes a missing extra fail for any nonzero widget id.
    assertEquals(appWidgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    assertTrue(activity.isFinishing)
}

/**
 * Without a widget id the configure activity finishes; with [server] down no device is listed and
 * add does nothing; without a host it opens host selection.
 */
fun assertConfigureNeedsAHostAWidgetIdAndADevice(activityClass: Class<out Activity>, server: HomeServer) {
    assertTrue(configure(activityClass, null).isFinishing)
    // Order matters here. The server is stopped before the second launch so that its device query
    // fails, and the host is cleared only after that, for the third launch.
    server.server.stop(0)
    val unfilled = configure(activityClass, 1)
    unfilled.findViewById<View>(R.id.add_button).performClick()
    assertFalse(unfilled.isFinishing)
    RuntimeEnvironment.getApplication().getSharedPreferences("Connection", Context.MODE_PRIVATE).edit().clear().commit()
    val activity = configure(activityClass, 1)
    assertEquals(HostSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
}
