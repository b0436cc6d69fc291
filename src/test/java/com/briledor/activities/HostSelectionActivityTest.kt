package com.briledor.activities

import android.widget.Button
import android.widget.EditText
import com.briledor.R
import com.briledor.entities.Connection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostSelectionActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(HostSelectionActivity::class.java).setup().get()

    private fun assertOpensWebActivity(activity: HostSelectionActivity) {
        assertEquals(WebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savesTheUrlWithAScheme() {
        val activity = start()
        val serverUrl = activity.findViewById<EditText>(R.id.serverUrl)
        assertEquals("", serverUrl.text.toString())

        serverUrl.setText(" example.test ")
        activity.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("http://example.test", Connection.getHost(context))
        assertFalse(Connection.shouldShowHostSelection(context))
        assertOpensWebActivity(activity)

        // The same activity, already finishing, still saves. A URL that already has a scheme is
        // kept unchanged.
        serverUrl.setText("https://secure.test")
        activity.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("https://secure.test", Connection.getHost(context))
    }

    @Test
    fun goesStraightOnWithASavedHostUnlessForced() {
        Connection.saveHost(context, "http://home.test")
        assertOpensWebActivity(start())

        // Forcing the screen keeps it open and prefilled with the saved host for editing.
        Connection.doShowHostSelection(context)
        val activity = start()
        assertFalse(activity.isFinishing)
        assertEquals("http://home.test", activity.findViewById<EditText>(R.id.serverUrl).text.toString())
    }
}
