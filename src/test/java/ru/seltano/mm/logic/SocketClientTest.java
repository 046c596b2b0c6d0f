package ru.seltano.mm.logic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.TerminalStandIn;

/** SocketClient's command line against the terminal stand-in on port 5555. */
public class SocketClientTest {

    /** As the README runs it: test-server.example is this machine by the JVM's hosts file. */
    static String runMain() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=examples/hosts", "-cp", "target/classes", SocketClient.class.getName())
                .redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(printed, 0, process.waitFor());
        return printed;
    }

    @Test
    public void mainPrintsTheTerminalsAnswerToItsReversal() throws Exception {
        TerminalStandIn terminal = new TerminalStandIn(1234567890L, 100000, null);
        try (ServerSocket server = terminal.start(5555)) {
            assertEquals("42123456789000", runMain()); // RfnoLog: the terminal wants a login first
            terminal.loggedIn = true;
            assertEquals("41123456789000", runMain()); // RfnoRef: no such RRN
        }
    }
}
