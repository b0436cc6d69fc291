/*
 * Runs the power widget against a stub server started for each test. The configure activity lists
 * the server's devices and draws the chosen one. A tap, or a broadcast whose action is a
 * stringified Power, toggles that device on the server. Deleting the widget removes its saved
 * setting.
 */
package com.briledor.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.briledor.R
import com.briledor.add
import com.briledor.assertConfigureNeedsAHostAWidgetIdAndADevice
import com.briledor.configure
import com.briledor.itemsOf
import com.briledor.startServer
import com.briledor.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a fresh port,
     * which stopServer stops.
     */
    private val server = startServer(context)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @After
    fun stopServer() = server.server.stop(0)

    @Test
    fun configureListsTheServersDevicesAndDrawsTheChoice() {
        // A device with no name must still be listed, as an empty item, which the expected list
        // shows by mapping null to "".
        server.powers.add(mutableMapOf("id" to "3"))
        val id = widgets.createWidget(PowerWidget::class.java, R.layout.power_small_widget)
        val activity = configure(PowerWidgetConfigureActivity::class.java, id)
        assertEquals(server.powers.map { it["name"] ?: "" }, itemsOf(activity.findViewById(R.id.select_power)))

        // Color entry 1 is expected to draw the button text white.
        activity.findViewById<Spinner>(R.id.select_color).setSelection(1)
        add(activity, id)
        val button = widgets.getViewFor(id).findViewById<TextView>(R.id.power_button)
        assertEquals("Hall: ceiling light", button.text.toString())
        assertEquals(Color.WHITE, button.currentTextColor)
    }

    @Test
    fun configureNeedsAHostAWidgetIdAndADevice() = assertConfigureNeedsAHostAWidgetIdAndADevice(PowerWidgetConfigureActivity::class.java, server)

    @Test
    fun tapTogglesTheSavedDeviceOnlyAndDeletingDropsTheSetting() {
        // As a launcher does, each update replaces the widget's views.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(PowerWidget::class.java, R.layout.power_small_widget)
        val activity = configure(PowerWidgetConfigureActivity::class.java, id)
        itemsOf(activity.findViewById(R.id.select_power))
        add(activity, id)

        // A broadcast whose action is another device's string must toggle device 2. The tap that
        // follows must toggle the saved device 1, the spinner's default first item.
        context.sendBroadcast(Intent(context, PowerWidget::class.java).setAction("Power:2:Coffee machine")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        widgets.getViewFor(id).findViewById<View>(R.id.power_button).performClick()
        waitUntil { server.isOn("1") }
        assertTrue(server.isOn("2"))
        // Because views are recreated on every update, the text is checked again after the
        // toggle's redraw to show that the widget is rebuilt from its setting.
        waitUntil { widgets.getViewFor(id).findViewById<TextView>(R.id.power_button).text.toString() == "Hall: ceiling light" }

        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, PowerWidget::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The setting is polled rather than read once, which allows the deletion to complete after
        // the broadcast.
        waitUntil { PowerWidgetConfigureActivity.loadPowerPref(context, id) == null }
    }
}
