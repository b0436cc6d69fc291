/*
 * Refreshes every placed PowerWidget and SceneryWidget whenever this receiver gets a broadcast. It
 * asks AppWidgetManager for the ids of each provider's widgets and passes each id to that
 * provider's updateAppWidget.
 */
package com.briledor

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.briledor.widget.PowerWidget
import com.briledor.widget.SceneryWidget

class BootUpReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {
        // With a null context nothing runs, because both the manager lookup and the widget updates
        // need it.
        if (context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val powerWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, PowerWidget::class.java))
            val sceneryWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, SceneryWidget::class.java))
            // When no widget of a kind is placed, its id array is empty and its loop does nothing.
            for (appWidgetId in powerWidgetIds) {
                PowerWidget.updateAppWidget(context, appWidgetManager, appWidgetId)
            }
            for (appWidgetId in sceneryWidgetIds) {
                SceneryWidget.updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
