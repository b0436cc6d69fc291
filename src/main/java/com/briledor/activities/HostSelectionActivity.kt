/*
 * Collects the server address that WebActivity loads. On creation it goes straight to WebActivity
 * when a host is stored and Connection does not ask for the selection screen. Otherwise it shows a
 * form prefilled with the stored host, and the save button stores the entered address through
 * Connection before opening WebActivity.
 */
package com.briledor.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.EditText

import com.briledor.R
import com.briledor.entities.Connection

class HostSelectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val host = Connection.getHost(this)

        // A missing host always shows the form, even when the selection flag is off.
        if (!Connection.shouldShowHostSelection(this) && host != null) {
            openRaxa()
        } else {
            setContentView(R.layout.activity_host_selection)
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

            val serverUrl = findViewById<EditText>(R.id.serverUrl)
            val saveButton = findViewById<Button>(R.id.saveButton)

            if (host != null) {
                serverUrl.setText(host)
            }

            saveButton.setOnClickListener {
                var newUrl = serverUrl.text.trim().toString()

                if (!newUrl.startsWith("http")) {
                    newUrl = "http://$newUrl"
                }

                Connection.saveHost(this, newUrl)
                openRaxa()
            }
        }
    }

    private fun openRaxa() {
        val intent = Intent(this, WebActivity::class.java)

        // Clear the stack, so when we press back we do not go back to this
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }
}
