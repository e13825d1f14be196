/*
 * Holds the parameter name that ParamUtil reads to decide on starting at startup.
 */
package com.zenvilia.music.util;

public class ParamKeys {
    public static final String START_IN_STARTUP = "StartInStartup";
}
