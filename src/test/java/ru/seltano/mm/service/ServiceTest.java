package ru.seltano.mm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;
import stubs.TerminalStandIn;

/** The terminal library's own calls, through the factory of the bound MMService. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    ServerSocket server;
    MMFactory factory;
    Properties config = new Properties();
    Tid tid = new Tid(42);

    @Before
    public void setUp() throws IOException {
        server = new TerminalStandIn(42, 100000, null).start(0);
        MMService service = Robolectric.buildService(MMService.class).create().get();
        factory = ((MMBinder) service.onBind(new Intent())).getFactory();
        config.setProperty("terminal", "127.0.0.1:" + server.getLocalPort());
        config.setProperty("type", "IP");
        config.setProperty("InitTimeout", "0");
        config.setProperty("PostOperTimeout", "0");
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    @Test
    public void reportOfEachTypeIsPrinted() throws Exception {
        Lazy lazy = factory.getInstance(config);
        assertTrue(lazy.Open(tid));
        for (RType type : RType.values()) {
            Slip slip = new Slip();
            assertTrue(lazy.Report(tid, type, new Msg(), slip));
            assertEquals("ОТЧЕТ " + type.getType() + " ТЕРМИНАЛ 0000000042", slip.get(0));
            assertEquals("ИТОГО: 0.00 ОПЕРАЦИЙ: 0", slip.get(slip.size() - 1));
        }
    }

    @Test
    public void infoGivesTheTransactionAndFailsForAnUnknownRrn() throws Exception {
        Lazy lazy = factory.getInstance(config);
        RRN rrn = new RRN();
        assertTrue(lazy.Sale(tid, new Amount(4, (short) 50), new Msg(), new Slip(), rrn, new ACode()));
        Msg msg = new Msg();
        Slip slip = new Slip();
        assertTrue(lazy.Info(tid, rrn, msg, slip));
        assertEquals("ОДОБРЕНО", msg.getMessage());
        assertEquals("ИНФОРМАЦИЯ: ОПЛАТА", slip.get(0));
        assertTrue(slip.contains("RRN: " + rrn.getRrn()));
        assertEquals(42, lazy.actualMid());

        RRN unknown = new RRN();
        unknown.setRrn("000000000001");
        assertFalse(lazy.Info(tid, unknown, msg, new Slip()));
        assertEquals("Z4:Транзакция не найдена", msg.getMessage());
    }

    @Test
    public void lastCondAndActualTidComeFromTheLastLogin() throws Exception {
        Lazy lazy = factory.getInstance(config);
        assertTrue(lazy.Open(new Tid(7)));
        assertEquals("1", lazy.lastCond().getCode());
        assertEquals("0", lazy.lastCond().getState());
        assertEquals(42, lazy.actualTid(new Tid(7)));
        assertEquals(-1, lazy.actualMid());
    }

    @Test
    public void executeGivesEveryResponseToTheQueueAndTheWatchdog() throws Exception {
        Queue<String> responses = new LinkedList<>();
        List<String> passed = new ArrayList<>();
        Payment payment = factory.getInstance((context, index, response) -> passed.add(context + " " + index + " " + response),
                responses, "owner", config);
        // The request is a bare header: code 30, id 0000000042 and length 00. The answer header is
        // 31 + 0000000042 + 00 + length 02, followed by the login data 10.
        assertEquals(9, payment.execute("300000000042" + "00"));
        assertEquals("3100000000420210", responses.poll());
        assertEquals(List.of("owner 1 3100000000420210"), passed);
        assertEquals(10, payment.execute("220000000042" + "01" + "9")); // Rubad: no such report
    }
}
