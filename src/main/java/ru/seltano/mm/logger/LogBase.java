/*
 * Adds nothing to AndroidLog; Logger inherits its static methods through it.
 */
package ru.seltano.mm.logger;

public class LogBase extends AndroidLog {
}
