/*
 * Sends one request and returns a status code; both implementations here use 9 for success.
 */
package ru.seltano.mm.service;

public interface Payment {
    int execute(String request) throws Exception;
}
