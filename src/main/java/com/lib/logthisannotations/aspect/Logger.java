/*
 * Offers a factory method that returns a new Logger on every call.
 */
package com.lib.logthisannotations.aspect;

import java.io.File;

public class Logger {

    public static Logger init() {
        return new Logger();
    }

    public void storeLogs(File folder) {
    }
}
