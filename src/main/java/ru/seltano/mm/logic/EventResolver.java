/*
 * Declares one operation that turns a Command into the MsgType it stands for.
 */
package ru.seltano.mm.logic;

public interface EventResolver {
    MsgType resolve(Command cmd);
}
