/*
 * Checks that an ACTION_BOOT_COMPLETED broadcast redraws every placed widget from its saved
 * setting alone, with no server started. A power widget and a scenery widget are created and given
 * ConfigurableWidget settings, then the broadcast is sent. Each widget's button must then show the
 * saved device's name.
 */
package com.briledor

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.briledor.entities.ConfigurableWidget
import com.briledor.entities.Power
import com.briledor.entities.Scenery
import com.briledor.widget.PowerWidget
import com.briledor.widget.PowerWidgetConfigureActivity
import com.briledor.widget.SceneryWidget
import com.briledor.widget.SceneryWidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootUpReceiverTest {
    @Test
    fun bootRedrawsEveryWidgetFromItsSetting() {
        val context = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val powerId = widgets.createWidget(PowerWidget::class.java, R.layout.power_small_widget)
        val sceneryId = widgets.createWidget(SceneryWidget::class.java, R.layout.simple_widget)
        // The settings are written directly, without the configure activities, so only the saved
        // preferences can supply the names drawn after boot.
        PowerWidgetConfigureActivity.savePowerPref(context, powerId, ConfigurableWidget("White", Power("1", "Lamp")))
        SceneryWidgetConfigureActivity.saveSceneryPref(context, sceneryId, ConfigurableWidget("White", Scenery("10", "Movie night")))

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Robolectric holds the broadcast on the paused main looper. Idling it delivers the
        // broadcast and any work it posts before the assertions run.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Lamp", widgets.getViewFor(powerId).findViewById<TextView>(R.id.power_button).text.toString())
        assertEquals("Movie night", widgets.getViewFor(sceneryId).findViewById<TextView>(R.id.scenery_button).text.toString())
    }
}
