/*
 * Creates either a LazyImpl, which builds its own PaymentSession, or a bare PaymentSession for
 * callers that supply a listener and a queue.
 */
package ru.seltano.mm.service;

import java.io.IOException;
import java.util.Properties;
import java.util.Queue;

public class MMFactory {

    public Lazy getInstance(Properties config) throws IOException {
        return new LazyImpl(config);
    }
    public Payment getInstance(Watchdog listener, Queue<String> responses, Object context, Properties config) throws IOException {
        return new PaymentSession(listener, responses, context, config);
    }
}
