/*
 * Plays a client app's part: creates MMService, takes the MMFactory from the binder that onBind
 * returns, and builds a Lazy from a Properties config that points at -Dterminal over IP. On it,
 * Open comes first, then one Report for each RType value, a Sale and two Info queries, each
 * printed with the Msg, Slip or RRN it filled. Last, a Payment built from the same factory and
 * config executes one raw request and prints its result and what was collected in the response
 * queue.
 */
package examples;

import android.content.Intent;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;
import ru.seltano.mm.service.Lazy;
import ru.seltano.mm.service.MMBinder;
import ru.seltano.mm.service.MMFactory;
import ru.seltano.mm.service.MMService;
import ru.seltano.mm.service.Payment;
import stubs.DeviceLog;

/**
 * An app's part: binds MMService, takes the factory from its binder and calls the terminal
 * library against the terminal at -Dterminal=HOST:PORT, with terminal id -Dtid.
 *
 * mvn -q test -Dtest=ServiceExample -Dterminal=127.0.0.1:4001 -Dtid=1234567890
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLog.class)
public class ServiceExample {

    @Test
    public void run() throws Exception {
        MMService service = Robolectric.buildService(MMService.class).create().get();
        MMFactory factory = ((MMBinder) service.onBind(new Intent())).getFactory();
        Properties config = new Properties();
        config.setProperty("terminal", System.getProperty("terminal", "127.0.0.1:4001"));
        config.setProperty("type", "IP");
        config.setProperty("InitTimeout", "0");
        config.setProperty("PostOperTimeout", "0");
        // Integer.parseInt takes ids only up to 2147483647; a larger -Dtid throws
        // NumberFormatException before anything is sent.
        Tid tid = new Tid(Integer.parseInt(System.getProperty("tid", "1234567890")));

        Lazy lazy = factory.getInstance(config);
        System.out.println("Open: " + lazy.Open(tid) + " lastCond " + lazy.lastCond() + " actualTid " + lazy.actualTid(tid));
        // A fresh Msg and Slip for each report, so each printed line shows only that report's
        // output.
        for (RType type : RType.values()) {
            Msg msg = new Msg();
            Slip slip = new Slip();
            System.out.println("Report " + type + ": " + lazy.Report(tid, type, msg, slip) + " " + msg + " " + slip);
        }
        RRN sold = new RRN();
        System.out.println("Sale 1.00: " + lazy.Sale(tid, new Amount(1, (short) 0), new Msg(), new Slip(), sold, new ACode()) + " RRN " + sold);
        // First the RRN that the sale filled in, then a fixed twelve-digit one.
        for (String rrn : new String[]{sold.getRrn(), "000000000001"}) {
            Msg msg = new Msg();
            Slip slip = new Slip();
            RRN info = new RRN();
            info.setRrn(rrn);
            System.out.println("Info " + rrn + ": " + lazy.Info(tid, info, msg, slip) + " " + msg + " " + slip + " actualMid " + lazy.actualMid());
        }
        System.out.println("lastCond " + lazy.lastCond() + " actualTid " + lazy.actualTid(tid));

        Queue<String> responses = new LinkedList<>();
        // The lambda prints each watchdog callback; the queue is printed after execute to show
        // what it collected.
        Payment payment = factory.getInstance((context, index, response) ->
                System.out.println("Watchdog " + context + " #" + index + ": " + response), responses, "example", config);
        // By Command's layout, the default "30000000000000" is class '3' code '0' (R, a login),
        // terminal id 0000000000 and data length 00: a 14-character header with no data.
        String request = System.getProperty("request", "300000000000" + "00");
        System.out.println("execute " + request + ": " + payment.execute(request) + " queue " + responses);
    }
}
