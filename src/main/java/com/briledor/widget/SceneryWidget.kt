/*
 * Draws each home-screen widget as one button tied to a saved scenery, and sends a mutation for
 * that scenery when the button is tapped. updateAppWidget is the only drawing path. It reads the
 * per-widget settings written by SceneryWidgetConfigureActivity, styles the button and attaches a
 * broadcast that comes back to onReceive. onReceive turns that broadcast back into a Scenery,
 * redraws, and keeps the receiver alive until the network callback finishes.
 */
package com.briledor.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.briledor.R
import com.briledor.entities.Connection
import com.briledor.entities.Scenery
import com.briledor.queries.CallSceneryMutation

/**
 * Implementation of App Widget functionality.
 */
class SceneryWidget : AppWidgetProvider() {

    /**
     * Each id is redrawn from its stored settings, so a widget with nothing saved shows only the
     * bare layout.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            SceneryWidgetConfigureActivity.deleteSceneryPref(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Button clicks are told apart from system widget broadcasts by this action prefix. The
        // action text is what updateAppWidget stored through stringify(), and it is parsed back
        // here.
        if (intent.action != null && intent.action.startsWith("Scenery:")) {
            Log.wtf("SceneryWidget", "Click ${intent.action}")
            println("Some text here")
            val scenery = Scenery.parse(intent.action)

            val apolloClient = Connection.getApolloClient(context)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // Redrawing before the request binds the click intent again at once.
            updateAppWidget(context, appWidgetManager, appWidgetId)

            // goAsync lets the broadcast outlive onReceive, so each callback path below must call
            // finish exactly once.
            val pendingResult = goAsync()
            apolloClient.mutate(
                    CallSceneryMutation.builder()
                            .id(scenery.id).build()
            ).enqueue(object : ApolloCall.Callback<CallSceneryMutation.Data>() {
                override fun onFailure(e: ApolloException) {
                    Log.e("SceneryWidget", "Error $e")
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                    pendingResult.finish()
                }

                override fun onResponse(response: Response<CallSceneryMutation.Data>) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                    pendingResult.finish()
                }
            })
        }
    }

    companion object {

        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val widgetData = SceneryWidgetConfigureActivity.loadSceneryPref(context, appWidgetId)

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.simple_widget)
            // With no saved settings the layout is pushed with no label and no click handler.
            if(widgetData != null) {
                // Only the exact text "Dark" picks the dark style; "White", the load default, and
                // any other value get the light one.
                if (widgetData.color == "Dark") {
                    views.setInt(R.id.scenery_button, "setBackgroundResource", R.drawable.button_rounded_corners_dark_gray);
                    views.setInt(R.id.scenery_button, "setTextColor", Color.parseColor("#ffffffff"))

                } else {
                    views.setInt(R.id.scenery_button, "setBackgroundResource", R.drawable.button_rounded_corners);
                    views.setInt(R.id.scenery_button, "setTextColor", Color.parseColor("#ff000000"))
                }

                views.setTextViewText(R.id.scenery_button, widgetData.entity.name)
                val startIntent = Intent(context, SceneryWidget::class.java)
                startIntent.setAction(widgetData.entity.stringify())
                startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

                // The widget id is the request code because PendingIntent matching ignores extras.
                // Widgets 5 and 7 showing the same scenery build equal intents, so with one shared
                // code they would also share one PendingIntent and its id extra.
                val startPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, startIntent, 0)
                views.setOnClickPendingIntent(R.id.scenery_button, startPendingIntent)
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
