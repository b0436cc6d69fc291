/*
 * Lets the user pick a scenery and a color for a newly placed widget, and stores those choices per
 * widget id in SharedPreferences for SceneryWidget to draw. onCreate first sends the user to host
 * selection when no host is saved. It then reads the widget id, fills the color list from
 * resources and fetches sceneries asynchronously into the second spinner. The Add click saves,
 * draws the widget once and returns RESULT_OK with the same id; leaving any other way keeps
 * RESULT_CANCELED. The companion functions own the preference keys, including moving values from
 * the older "appwidget_" key.
 */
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
import com.briledor.entities.Scenery
import com.briledor.queries.SceneryQuery
import java.io.IOException
import java.util.LinkedList

/**
 * The configuration screen for the [SceneryWidget] AppWidget.
 */
class SceneryWidgetConfigureActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID until read from the launching intent. onCreate finishes early in
     * that case, so the click listener only runs with a real id.
     */
    private var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private val mOnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {

            // Before the scenery query has answered the spinner is empty and selectedItem is null,
            // so the click is ignored.
            val selectedScenery = findViewById<Spinner>(R.id.select_scenery).selectedItem as? Scenery ?: return

            // Values come from R.array.colors; SceneryWidget compares this text against "Dark".
            val selectedColor = findViewById<Spinner>(R.id.select_color).selectedItem as String

            val context = this@SceneryWidgetConfigureActivity

            // When the button is clicked, store the selection locally
            saveSceneryPref(context, mAppWidgetId, ConfigurableWidget(selectedColor, selectedScenery))

            // It is the responsibility of the configuration activity to update the app widget
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Draws from the settings just saved; apply() updates the in-memory preferences at
            // once, so this read already sees them.
            SceneryWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId)

            // Make sure we pass back the original appWidgetId
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    private fun openHostSelection() {
        val intent = Intent(this, HostSelectionActivity::class.java)
        // Clearing the task keeps the back button from returning to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // This check comes before setResult, so on this path the host gets the default cancelled
        // result.
        if (Connection.getHost(this) == null) {
            openHostSelection()
            return
        }

        val apolloClient = Connection.getApolloClient(applicationContext)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.simple_widget_configure)
        findViewById<View>(R.id.add_button).setOnClickListener(mOnClickListener)

        findViewById<Spinner>(R.id.select_color).adapter = ArrayAdapter.createFromResource(
                this, R.array.colors,
                R.layout.support_simple_spinner_dropdown_item
        )


        // Find the widget id from the intent.
        val extras = intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }


        // Runs only with a valid id. The Add button is already live but stays inert until this
        // list arrives.
        apolloClient.query(
                SceneryQuery.builder()
                        .build()
        ).enqueue(object : ApolloCall.Callback<SceneryQuery.Data>() {
            // On failure the spinner stays empty, so Add does nothing and the user can only back
            // out.
            override fun onFailure(t: ApolloException) {
                Log.e("WebActivity onFail", t.message, t)
                if (t is ApolloHttpException) {

                    try {
                        // For HTTP errors the raw body is logged to show the server's reply.
                        val response: okhttp3.Response = t.rawResponse()!!

                        Log.e("WebActivity onFail", response.body()!!.string())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onResponse(dataResponse: Response<SceneryQuery.Data>) {
                // A response without data also leaves the list empty.
                val sceneries = dataResponse.data()?.devices() ?: return
                val entities = LinkedList<Scenery>()
                for (s in sceneries) {
                    // Each entry needs an id, and a missing name becomes an empty label.
                    entities.add(Scenery(s.id()!!, s.name() ?: ""))
                }
                // The callback is not assumed to run on the main thread, so the adapter is set on
                // the UI thread; ArrayAdapter labels each item with toString().
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val spinner = findViewById<Spinner>(R.id.select_scenery)
                        val select_entity_adapter: ArrayAdapter<Scenery> = ArrayAdapter(applicationContext!!, R.layout.support_simple_spinner_dropdown_item, entities)
                        spinner.adapter = select_entity_adapter
                    }
                })
            }
        })
    }

    companion object {

        private const val PREFS_NAME = "SceneryWidget"
        /**
         * For widget 12 the keys are "scenery_widget_12" and "scenery_widget_12_color".
         */
        private const val PREF_PREFIX_KEY = "scenery_widget_"
        private const val PREF_COLOR_SUFFIX_KEY = "_color"

        // Write the scenery and color to the SharedPreferences object for this widget
        internal fun saveSceneryPref(context: Context, appWidgetId: Int, entity: ConfigurableWidget<Scenery>) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            // The scenery is kept as its stringify() text and rebuilt with Scenery.parse on load.
            prefs.putString(PREF_PREFIX_KEY + appWidgetId, entity.entity.stringify())
            prefs.putString(PREF_PREFIX_KEY + appWidgetId + PREF_COLOR_SUFFIX_KEY, entity.color)

            prefs.apply()
        }

        // Read the scenery and color from the SharedPreferences object for this widget.
        // A value stored under the legacy "appwidget_" key is migrated to the current keys;
        // if nothing is saved, null is returned
        fun loadSceneryPref(context: Context, appWidgetId: Int): ConfigurableWidget<Scenery>? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sceneryValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
            if (sceneryValue != null) {
                // A missing color falls back to "White", which draws the light style.
                val colorValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_COLOR_SUFFIX_KEY, "White")
                return ConfigurableWidget(colorValue, Scenery.parse(sceneryValue))
            } else {
                // Example: with only "appwidget_12" stored, the value is parsed, written again
                // under "scenery_widget_12", and the old key is removed, so the next load takes
                // the first branch.
                val id = prefs.getString("appwidget_" + appWidgetId, null)
                var entity: ConfigurableWidget<Scenery>? = null
                if (id != null) {
                    val oldValue = Scenery.parse(id)
                    val colorValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_COLOR_SUFFIX_KEY, "White")
                    entity = ConfigurableWidget(colorValue, oldValue)
                    saveSceneryPref(context, appWidgetId, entity)

                    val prefs1 = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    prefs1.remove("appwidget_" + appWidgetId)
                    prefs1.apply()

                }
                return entity
            }
        }

        /**
         * Removes the scenery value and any legacy value for this id.
         */
        fun deleteSceneryPref(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.remove("appwidget_" + appWidgetId)
            prefs.apply()
        }
    }
}
