/*
 * Holds a scenery's id and name and round-trips them through a "Scenery:<id>:<name>" string, with
 * a name-only toString, just as Power does.
 */
package com.briledor.entities

/**
 * A scenery of the server. Its stringified form, "Scenery:<id>:<name>", is both the widget's
 * click action and its saved setting.
 */
class Scenery(val id: String, val name: String) : Serializable {
    fun stringify(): String {
        return "$PREFIX$id:$name"
    }

    override fun toString(): String {
        return name
    }

    companion object {
        private const val PREFIX = "Scenery:"

        /**
         * Reads back what stringify wrote; the name may hold ':' itself.
         */
        fun parse(value: String): Scenery {
            // removePrefix leaves a value that lacks the prefix as it is, so "10:Movie night"
            // parses too. A limit of 2 keeps later colons in the name.
            val parts = value.removePrefix(PREFIX).split(":", limit = 2)
            return Scenery(parts[0], parts[1])
        }
    }
}
