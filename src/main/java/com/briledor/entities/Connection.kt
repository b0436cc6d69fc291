/*
 * Keeps the server host in private shared preferences and builds an Apollo GraphQL client aimed at
 * that host plus "/graphql". A separate "ShowSelection" preference holds a flag that
 * doShowHostSelection sets and shouldShowHostSelection reads. saveHost clears that flag, so a
 * saved host ends the request to show host selection.
 */
package com.briledor.entities

import android.content.Context

import com.apollographql.apollo.ApolloClient

object Connection {

    fun saveHost(context: Context, host: String) {
        val settingsPref = context.getSharedPreferences("Connection", Context.MODE_PRIVATE)
        settingsPref.edit()
                .putString("Host", host)
                .apply()

        // The flag lives in its own preferences file, so saving a host resets it to false no
        // matter who set it.
        context.getSharedPreferences("ShowSelection", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ShowSelection", false)
                .apply()
    }

    fun getHost(context: Context): String? {
        val settingsPref = context.getSharedPreferences("Connection", Context.MODE_PRIVATE)
        return settingsPref.getString("Host", null)
    }

    fun getGraphqlEndpoint(context: Context): String {
        return getHost(context) + "/graphql"
    }

    /**
     * A new client is built on each call, using the host saved at that moment.
     */
    fun getApolloClient(context: Context): ApolloClient {
        return ApolloClient.builder()
                .serverUrl(getGraphqlEndpoint(context))
                .build()
    }

    fun shouldShowHostSelection(context: Context): Boolean {
        val settingsPref = context.getSharedPreferences("ShowSelection", Context.MODE_PRIVATE)
        // The flag reads as false when it was never written.
        return settingsPref.getBoolean("ShowSelection", false)
    }

    fun doShowHostSelection(context: Context) {
        val settingsPref = context.getSharedPreferences("ShowSelection", Context.MODE_PRIVATE)
        settingsPref.edit()
                .putBoolean("ShowSelection", true)
                .apply()
    }
}
