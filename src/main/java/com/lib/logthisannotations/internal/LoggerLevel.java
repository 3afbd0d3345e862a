/*
 * Lists the six logging levels that LogThisClassFields can select.
 */
package com.lib.logthisannotations.internal;

public enum LoggerLevel {
    V, D, I, W, E, WTF
}
