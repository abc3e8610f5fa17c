/*
 * Concatenates the prefix with the throwable's toString; a null err appends the text "null".
 */
package com.pellerio.pddprice;

public abstract class LogMessages {
    public static String formatError(String prefix, Throwable err) {
        return prefix + err;
    }
}
