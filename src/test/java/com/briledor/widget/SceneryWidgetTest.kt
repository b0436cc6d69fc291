/*
 * Runs the scenery widget against a stub server started for each test. Configuring lists the
 * server's sceneries and draws the choice, a tap calls that scenery once, and deleting drops the
 * setting. An update broadcast moves settings stored under the older key names to the current
 * ones.
 */
package com.briledor.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneryWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startServer(context)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * This is the widget's preferences file, written directly to plant an old-style setting.
     */
    private val prefs = context.getSharedPreferences("SceneryWidget", Context.MODE_PRIVATE)

    @After
    fun stopServer() = server.server.stop(0)

    private fun button(appWidgetId: Int) = widgets.getViewFor(appWidgetId).findViewById<TextView>(R.id.scenery_button)

    @Test
    fun configureListsTheServersSceneriesAndTapCallsTheChoice() {
        // A scenery with no name is expected as an empty item, as the null-to-"" mapping shows.
        server.sceneries.add(mapOf("id" to "12"))
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(SceneryWidget::class.java, R.layout.simple_widget)
        val activity = configure(SceneryWidgetConfigureActivity::class.java, id)
        val selectScenery = activity.findViewById<Spinner>(R.id.select_scenery)
        assertEquals(server.sceneries.map { it["name"] ?: "" }, itemsOf(selectScenery))

        selectScenery.setSelection(1)
        add(activity, id)
        assertEquals("Good morning", button(id).text.toString())
        // The color spinner was left untouched, so its default is expected to give black text.
        assertEquals(Color.BLACK, button(id).currentTextColor)

        button(id).performClick()
        // The list must equal exactly ["11"], meaning one call, for the scenery chosen at index 1.
        waitUntil { server.calledSceneries == listOf("11") }
        waitUntil { button(id).text.toString() == "Good morning" }

        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, SceneryWidget::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        waitUntil { SceneryWidgetConfigureActivity.loadSceneryPref(context, id) == null }
    }

    @Test
    fun configureNeedsAHostAWidgetIdAndADevice() = assertConfigureNeedsAHostAWidgetIdAndADevice(SceneryWidgetConfigureActivity::class.java, server)

    @Test
    fun legacySettingIsMovedToTheCurrentKeys() {
        val id = widgets.createWidget(SceneryWidget::class.java, R.layout.simple_widget)
        // This is the old key layout: the scenery string under "appwidget_<id>" and a color name
        // under "scenery_widget_<id>_color".
        prefs.edit().putString("appwidget_$id", "Scenery:10:Movie night").putString("scenery_widget_${id}_color", "Dark").commit()

        // Only an ACTION_APPWIDGET_UPDATE for this id is sent, so both the redraw and the key move
        // must happen on update.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, SceneryWidget::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        waitUntil { button(id).text.toString() == "Movie night" }

        // The old color value "Dark" is expected to become white text.
        assertEquals(Color.WHITE, button(id).currentTextColor)
        // The scenery string is expected under "scenery_widget_<id>", and the old key must be
        // gone.
        assertEquals("Scenery:10:Movie night", prefs.getString("scenery_widget_$id", null))
        assertFalse(prefs.contains("appwidget_$id"))
    }
}
