package com.briledor.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.exception.ApolloHttpException
import com.briledor.R
import com.briledor.activities.HostSelectionActivity
import com.briledor.entities.ConfigurableWidget
import com.briledor.entities.Connection
import com.briledor.entities.Power
import com.briledor.queries.PowerQuery

import java.io.IOException
import java.util.LinkedList

/**
 * The configuration screen for the [PowerWidget] AppWidget.
 */
class PowerWidgetConfigureActivity : Activity() {
    /**
     * Stays INVALID until read from the launching intent; onCreate finishes if it is still
     * INVALID.
     */
    private var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Starts the host picker in a cleared task, so this configure screen is not left on the back
     * stack.
     */
    private fun openHostSelection() {
        val intent = Intent(this, HostSelectionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The GraphQL endpoint needs a saved host, so the user picks one first. No result is set,
        // so the widget host treats the placement as cancelled.
        if (Connection.getHost(this) == null) {
            openHostSelection()
            return
        }
        val client = Connection.getApolloClient(applicationContext)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.power_widget_configure)
        findViewById<View>(R.id.add_button).setOnClickListener(mOnClickListener)

        val adapter = ArrayAdapter.createFromResource(
                this, R.array.color_array, R.layout.spinner)
        val selectColor = findViewById<Spinner>(R.id.select_color)
        selectColor.adapter = adapter

        // Find the widget id from the intent.
        val extras = intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        //todo add loading
        client.query(PowerQuery.builder().build())
                .enqueue(object : ApolloCall.Callback<PowerQuery.Data>() {
                    // Apollo calls this off the main thread, so the spinner is filled through
                    // runOnUiThread. Without data or devices list, as with errors, the spinner
                    // stays empty; a device without a name is listed with an empty one.
                    override fun onResponse(dataResponse: Response<PowerQuery.Data>) {
                        val devices = dataResponse.data()?.devices() ?: return
                        val mutableList = LinkedList<Power>()
                        for (d in devices) {
                            mutableList.add(Power(d.id()!!, d.name() ?: ""))
                        }

                        runOnUiThread {
                            val selectPower = findViewById<Spinner>(R.id.select_power)
                            // The spinner shows each Power through its toString().
                            val adapter = ArrayAdapter(applicationContext, R.layout.spinner, mutableList)
                            selectPower.adapter = adapter
                            // dismiss loading (todo)
                        }
                    }

                    // Only logs the error; the power spinner stays empty and the screen stays
                    // open.
                    override fun onFailure(e: ApolloException) {
                        Log.e("WebActivity onFail", e.message, e)
                        if (e is ApolloHttpException) {
                            try {
                                // For HTTP errors the raw response body is logged; reading it can
                                // throw IOException.
                                val raw = e.rawResponse()
                                val body = raw!!.body()
                                Log.e("WebActivity onFail", body!!.string())

                            } catch (ex: IOException) {
                                ex.printStackTrace()
                            }

                        }
                    }
                })
    }

    private val mOnClickListener = object: View.OnClickListener {
        override fun onClick(v: View) {
            val selectPower = findViewById<Spinner>(R.id.select_power)
            val selectColor = findViewById<Spinner>(R.id.select_color)
            // Until the power spinner lists a device, the tap adds nothing; the colour spinner
            // always has a selected item.
            val power = selectPower.selectedItem as? Power ?: return
            val color = selectColor.selectedItem as String
            val power2Pref = ConfigurableWidget(color, power)
            // The pref must be saved before updateAppWidget, which reads it back.
            savePowerPref(this@PowerWidgetConfigureActivity, mAppWidgetId, power2Pref)

            // It is the responsibility of the configuration activity to update the app widget
            val appWidgetManager = AppWidgetManager.getInstance(this@PowerWidgetConfigureActivity)
            PowerWidget.updateAppWidget(this@PowerWidgetConfigureActivity, appWidgetManager, mAppWidgetId)

            // Make sure we pass back the original appWidgetId
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            setResult(Activity.RESULT_OK, resultValue)
            finish()
        }
    }

    companion object {

        /**
         * Keys are per widget. For example, id 7 gives "power_widget_7" for the stringified Power
         * and "power_widget_7_color" for the colour name.
         */
        private val PREFS_NAME = "PowerWidget"
        private val PREF_PREFIX_KEY = "power_widget_"
        private val PREF_COLOR_SUFFIX_KEY = "_color"

        internal fun savePowerPref(context: Context, appWidgetId: Int, power: ConfigurableWidget<Power>) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putString(PREF_PREFIX_KEY + appWidgetId, power.entity.stringify())
            prefs.putString(PREF_PREFIX_KEY + appWidgetId + PREF_COLOR_SUFFIX_KEY, power.color)
            prefs.apply()
        }

        /**
         * Null when no Power is stored for the id. If only the colour key is absent, the colour
         * defaults to "White".
         */
        fun loadPowerPref(context: Context, appWidgetId: Int) : ConfigurableWidget<Power>? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val rawTitleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
            val rawColorValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_COLOR_SUFFIX_KEY , "White")
            return if (rawTitleValue != null)
               ConfigurableWidget(rawColorValue, Power.parse(rawTitleValue))
            else
               null
        }

        /**
         * Only the Power key is removed. Without it, loadPowerPref returns null, so the widget
         * reads as unconfigured.
         */
        fun deletePowerPref(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.apply()
        }
    }
}
