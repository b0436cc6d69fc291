/*
 * Home-screen widget provider that draws one button per widget instance from that instance's saved
 * pref and sends a toggle mutation when the button is tapped. updateAppWidget loads the pref,
 * colours and labels the button, and attaches a broadcast whose action is the entity's stringify()
 * and whose extra is the widget id. onReceive accepts only "Power:" actions that still match the
 * pref for that id. It redraws the button and sends TogglePowerMutation with the entity's id.
 * onDeleted drops the pref through the configure activity's companion.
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
import com.briledor.queries.TogglePowerMutation

/**
 * Implementation of App Widget functionality.
 */
class PowerWidget : AppWidgetProvider() {
    /**
     * Each instance is redrawn from its own pref, independently of the others.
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
            // With the entity key gone, loadPowerPref returns null for this id.
            PowerWidgetConfigureActivity.deletePowerPref(context, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the framework's widget broadcasts to onUpdate and onDeleted, so it has
        // to run for every intent.
        super.onReceive(context, intent)
        // Only click broadcasts are handled here. Framework actions do not start with "Power:" and
        // were already handled by super.
        if (intent.action != null && intent.action.startsWith("Power:")) {
            Log.wtf("PowerWidget", "Click " + intent.action)
            System.out.println("Some text here")
            // A missing extra yields 0; the pref check below then returns early if nothing is
            // saved for that id.
            val intentId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            val configured = PowerWidgetConfigureActivity.loadPowerPref(context, intentId)
            // A click whose action no longer equals the saved entity's string is dropped, for
            // example an older PendingIntent after the widget was set to another device.
            if (configured == null || configured.entity.stringify() != intent.action) {
                return
            }
            val client = Connection.getApolloClient(context)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The button is redrawn at once, before the network call, and again when the call
            // ends.
            updateAppWidget(context, appWidgetManager, intentId)
            // The mutation runs asynchronously, and its response data is never read. The widget is
            // drawn again from its pref on both success and failure, and the broadcast is kept
            // alive until then.
            val pendingResult = goAsync()
            // Only the id of the pref's entity goes to the server.
            client.mutate(TogglePowerMutation.builder().id(configured.entity.getId())
                    .build()).enqueue(object : ApolloCall.Callback<TogglePowerMutation.Data>() {
                override fun onResponse(response: Response<TogglePowerMutation.Data>) {
                    updateAppWidget(context, appWidgetManager, intentId)
                    pendingResult.finish()
                }

                override fun onFailure(e: ApolloException) {
                    // The failure is only logged; the widget is redrawn exactly as on success.
                    Log.e("PowerWidget", "Error $e")
                    updateAppWidget(context, appWidgetManager, intentId)
                    pendingResult.finish()
                }
            })
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    companion object {

        /**
         * Without a pref, the bare layout is pushed with no click handler. With a pref, the button
         * gets colours, a label and a click broadcast.
         */
        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Construct the RemoteViews object
            val configurablePower = PowerWidgetConfigureActivity.loadPowerPref(context, appWidgetId)
            val views = RemoteViews(context.packageName, R.layout.power_small_widget)
            if (configurablePower != null) {
                // Only the exact string "Dark" gives the primary background and opaque white text.
                // Any other value, including loadPowerPref's "White" default when no colour is
                // stored, gives the disabled background and opaque black text.
                if ("Dark" == configurablePower.color) {
                    views.setInt(R.id.power_button, "setBackgroundResource", R.color.colorPrimary)
                    views.setInt(R.id.power_button, "setTextColor", Color.parseColor("#ffffffff"))
                } else {
                    views.setInt(R.id.power_button, "setBackgroundResource", R.color.common_google_signin_btn_text_dark_disabled)
                    views.setInt(R.id.power_button, "setTextColor", Color.parseColor("#ff000000"))
                }
                views.setTextViewText(R.id.power_button, configurablePower.entity.getName())


                val intent = Intent(context, PowerWidget::class.java)
                // The action carries the entity's string so that onReceive can compare it with the
                // current pref.
                intent.action = configurablePower.entity.stringify()
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Extras are ignored when intents are matched. Using the widget id as the request
                // code keeps two instances that show the same device, and so share one action,
                // from sharing one PendingIntent.
                val pending = PendingIntent.getBroadcast(context, appWidgetId, intent, 0)

                views.setOnClickPendingIntent(R.id.power_button, pending)
            }
            // This replaces the instance's whole view set, including any earlier click handler.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
