/*
 * Declares one test that accepts or rejects a string value.
 */
package ru.seltano.mm.logic;

public interface StringValidator {
    boolean accepts(String value);
}
