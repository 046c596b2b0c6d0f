/*
 * Payment that only logs the request and plays back its fixed response list in order, with a
 * random 0–999 ms pause before each entry, always returning 9. Each response is added to the queue
 * in order, but it reaches the watchdog on a new thread. Those calls can therefore overlap, arrive
 * out of order, or still be running after execute returns.
 */
package ru.seltano.mm.service;

import android.os.SystemClock;

import java.util.Queue;
import java.util.Random;

import ru.seltano.mm.logger.Logger;

public class StubPayment implements Payment {
    final String[] responses = new String[]{
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "", "",
                    "",
                    "",
                    "",
                    "",
                    "", "",
                    "",
                    "", "",
                    "",
                    "", "",
                    "", "",
    };
    final Random random = new Random();

    final Watchdog watchdog;
    final Queue<String> queue;
    final Object owner;
    /**
     * Numbers responses across all execute calls, starting at 1.
     */
    int counter;

    StubPayment(Watchdog watchdog, Queue<String> queue, Object owner) {
        this.watchdog = watchdog;
        this.queue = queue;
        this.owner = owner;
        counter = 0;
    }

    @Override
    public synchronized int execute(String packet) throws Exception {

        Logger.v("MM", "Request: " + packet);

        for (String response : responses) {

            Logger.v("MM", "Response: " + response);

            SystemClock.sleep(random.nextInt(1000));

            if (queue != null)
                queue.add(response);

            if (watchdog != null) {
                // Captured before the thread starts so each thread passes its own index.
                final int index = ++counter;
                new java.lang.Thread() {
                    public void run() {
                        watchdog.pass(owner, index, response);
                    }
                }.start();

            }
        }
        return 9;
    }
}
