/*
 * Adds nothing to StorageHelper; Util reaches its static path helpers through it.
 */
package ru.seltano.app;

public class StorageBase extends StorageHelper {
}
