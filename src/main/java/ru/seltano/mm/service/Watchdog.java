/*
 * Adds nothing to Watcher, which supplies pass(context, index, packet).
 */
package ru.seltano.mm.service;

import ru.seltano.mm.logic.Watcher;

public interface Watchdog extends Watcher {
}
