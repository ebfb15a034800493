/*
 * Stand-in for the maker's console output (com.adventnet.mfw), which no registry serves: prints a
 * line for the person running a tool.
 */
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
