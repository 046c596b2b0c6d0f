/*
 * Holds the service version string as a single public constant.
 */
package com.obnolor.ucs;

public class ServiceVersion
{
    public static final String VERSION = "1.3.4+";
}
