/*
 * Carries a power device's id and name and round-trips them through one "Power:<id>:<name>"
 * string. toString gives only the name, which is the text a spinner item shows.
 */
package com.briledor.entities;

/**
 * A power device of the server. Its stringified form, "Power:<id>:<name>", is both the widget's
 * click action and its saved setting.
 */
public class Power implements Serializable {
    private static final String PREFIX = "Power:";

    private final String id;
    private final String name;

    public Power(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String stringify() {
        return PREFIX + id + ":" + name;
    }

    /**
     * Reads back what stringify wrote; the name may hold ':' itself.
     */
    public static Power parse(String value) {
        // Example: "Power:2:Coffee machine" gives id "2" and name "Coffee machine". The value must
        // start with the prefix, since its length is cut off without a check, and with no ':'
        // after it parts[1] throws.
        String[] parts = value.substring(PREFIX.length()).split(":", 2);
        return new Power(parts[0], parts[1]);
    }

    @Override
    public String toString() {
        return name;
    }
}
