/*
 * Declares a callback that receives a context object, an index and a response string.
 */
package ru.seltano.mm.logic;

public interface Watcher {
    void pass(Object context, int index, String response);
}
