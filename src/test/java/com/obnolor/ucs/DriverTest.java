/*
 * Runs Ucs1CDriver through its property-then-method interface against a TerminalStandIn listening
 * on a loopback port. setUp starts the terminal on a free port and builds an activity whose
 * external documents folder receives mmconfig.txt and the driver's log. It then passes five
 * settings through set. Tests call open, deviceTest, payment, refund, cancel, emergency reversal
 * and settlement, and read back the slip, RRN, authorisation code and error state. Driver and
 * terminal keep state between calls within a test: the last operation for reversal, the day's
 * operations for settlement, the terminal's running total and whether it is logged in. The last
 * two tests swap in a terminal that forwards authorisation to a BankStandIn.
 */
package com.obnolor.ucs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BankStandIn;
import stubs.TerminalStandIn;

/** Each operation of the driver against the terminal stand-in over TCP, then its error paths. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * The 1234567890 matches the terminalId set in setUp, which deviceTest compares against. Tests
     * read this object's total and loggedIn, and useTerminalWithBank does not replace it.
     */
    TerminalStandIn terminal = new TerminalStandIn(1234567890L, 100000, null);
    ServerSocket server;
    Activity activity;
    Ucs1CDriver driver;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; the real one is read back with getLocalPort for the
        // ipAddress setting.
        server = terminal.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The driver takes the activity as its context, and the files it writes are looked up
        // under the activity's external documents folder.
        driver = new Ucs1CDriver(activity);
        set("type", "IP");
        set("ipAddress", "127.0.0.1:" + server.getLocalPort());
        set("initTimeout", "0");
        set("postOperTimeout", "0");
        set("terminalId", "1234567890");
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /**
     * A parameter is set in three steps: name, then value, then setParameter, which applies the
     * pair. Asserting the result makes a refused setting fail here instead of at some later step.
     */
    void set(String name, String value) {
        driver.setParameterName(name);
        driver.setParameterValue(value);
        assertTrue(driver.setParameter());
    }

    /**
     * The amount is in currency units with a fractional part: 12.34 prints as 12.34 RUB on the
     * slip.
     */
    boolean pay(double amount) {
        driver.setAmount(amount);
        return driver.payByPaymentCard();
    }

    @Test
    public void settingsReachTheSessionAndStayInMmconfig() throws IOException {
        // UcsConfig writes type=PPP and another terminal: only the settings above reach the terminal.
        assertTrue(driver.open());
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "mmconfig.txt"))) {
            stored.load(in);
        }
        assertEquals("IP", stored.getProperty("type"));
        assertEquals("127.0.0.1:" + server.getLocalPort(), stored.getProperty("terminal"));
        assertEquals("0", stored.getProperty("InitTimeout"));
        assertEquals("0", stored.getProperty("PostOperTimeout"));
    }

    @Test
    public void descriptionAndParametersAreXml() {
        assertTrue(driver.getDescription().contains("<DriverDescription Name=\"AddIn.UcsATExtension\""));
        // getParameters returns true and leaves the settings XML for getParametersTable;
        // SettingsXmlTest checks the same header.
        assertTrue(driver.getParameters());
        assertTrue(driver.getParametersTable().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Settings>"));
    }

    @Test
    public void openLogsIn() throws IOException {
        assertTrue(driver.open());
        assertEquals(0, driver.getLastError());
        assertTrue(driver.close());
        // The log sits beside mmconfig.txt in the activity's documents folder, and open's line
        // there shows the call went through the driver's logging.
        File log = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "ucs1cdriver.log");
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").contains("Ucs1CDriver - open()"));
    }

    @Test
    public void deviceTestTellsTheConfiguredTerminalFromAnother() {
        // deviceTest runs without open and compares the terminal's ID with the terminalId setting.
        assertTrue(driver.deviceTest());
        assertEquals("Тест пройден", driver.getDeviceTestDescription());
        driver.setParameterName("terminalId");
        driver.setParameterValue("12345678A0");
        // A value with a letter is refused with error -2, and the ID set in setUp stays, so the
        // next deviceTest still passes.
        assertFalse(driver.setParameter());
        assertEquals(-2, driver.getLastError());
        assertTrue(driver.deviceTest()); // the terminal ID stays as it was
        assertEquals("Тест пройден", driver.getDeviceTestDescription());
        set("terminalId", "42");
        // Being all digits, 42 is accepted however short. It no longer matches 1234567890, so
        // deviceTest still returns true but reports another device.
        assertTrue(driver.deviceTest());
        assertEquals("Подключено другое устройство", driver.getDeviceTestDescription());
    }

    @Test
    public void paymentGivesSlipRrnAndAuthorizationCode() {
        assertTrue(driver.open());
        assertTrue(pay(12.34));
        // The RRN comes back as 12 digits and the authorisation code as 6; both are printed at the
        // end of the slip, before the approval line.
        assertTrue(driver.getRRNCode().matches("\\d{12}"));
        assertTrue(driver.getAuthorizationCode().matches("\\d{6}"));
        // The slip opens with the operation, the terminal ID and the amount with two decimals,
        // each line ending in a newline.
        assertTrue(driver.getSlip().startsWith("ОПЛАТА\nТЕРМИНАЛ: 1234567890\nСУММА: 12.34 RUB\n"));
        assertTrue(driver.getSlip().endsWith("RRN: " + driver.getRRNCode() + "\nКОД АВТОРИЗАЦИИ: "
                + driver.getAuthorizationCode() + "\nОДОБРЕНО\n"));
    }

    @Test
    public void refundThenCancelByItsRrn() {
        driver.setAmount(5);
        // No open precedes the refund: operations reach the terminal without it, as in several
        // tests below.
        assertTrue(driver.returnPaymentByPaymentCard());
        assertTrue(driver.getSlip().startsWith("ВОЗВРАТ\n"));
        String rrn = driver.getRRNCode();
        // The cancel names the refund by its RRN and gets a new RRN of its own, so the two differ
        // after the call.
        driver.setRRNCode(rrn);
        assertTrue(driver.cancelPaymentByPaymentCard());
        assertTrue(driver.getSlip().startsWith("ОТМЕНА\n"));
        assertFalse(rrn.equals(driver.getRRNCode()));
    }

    @Test
    public void emergencyReversalAfterPaymentAndAfterRefund() {
        // With no earlier operation there is nothing to reverse, which gives error 3.
        assertFalse(driver.emergencyReversal());
        assertEquals(3, driver.getLastError());
        assertTrue(pay(10));
        // Reversing the payment of 10 brings the terminal's total back to 0. The same holds for
        // the refund of 7 below, whose reversal prints as a cancel.
        assertTrue(driver.emergencyReversal());
        assertEquals(0, terminal.total);
        driver.setAmount(7);
        assertTrue(driver.returnPaymentByPaymentCard());
        assertTrue(driver.emergencyReversal());
        assertTrue(driver.getSlip().startsWith("ОТМЕНА\n"));
        assertEquals(0, terminal.total);
    }

    @Test
    public void settlementGivesTheDayTotal() {
        assertTrue(pay(10));
        assertTrue(pay(2.5));
        // Two payments, 10 and 2.5, give a settlement of 2 operations and 12.50.
        assertTrue(driver.settlement());
        assertTrue(driver.getSlip().contains("ОПЕРАЦИЙ: 2\n"));
        assertTrue(driver.getSlip().contains("СУММА: 12.50 RUB\n"));
        // The second settlement finds an empty day, 0.00, so a settlement clears the day's totals.
        assertTrue(driver.settlement());
        assertTrue(driver.getSlip().contains("СУММА: 0.00 RUB\n"));
    }

    @Test
    public void amountAboveTheLimitIsDeclined() {
        // The terminal was built with 100000 as its second argument, and it declines 1000.01
        // itself. The result is error 10, a description made of the payment error prefix plus the
        // terminal's text, an empty RRN, and a slip ending in the decline.
        assertFalse(pay(1000.01));
        assertEquals(10, driver.getLastError());
        assertEquals("Ошибка оплаты:ОТКАЗ: СУММА ВЫШЕ ЛИМИТА", driver.getLastErrorDescription());
        assertEquals("", driver.getRRNCode());
        assertTrue(driver.getSlip().endsWith("ОТКАЗ: СУММА ВЫШЕ ЛИМИТА\n"));
    }

    @Test
    public void unknownRrnIsNotFound() {
        driver.setAmount(1);
        // An RRN the terminal never issued is refused. The description carries the terminal's code
        // Z4 and its text after the cancel error prefix.
        driver.setRRNCode("000000000001");
        assertFalse(driver.cancelPaymentByPaymentCard());
        assertEquals("Ошибка отмены платежа:Z4:Транзакция не найдена", driver.getLastErrorDescription());
    }

    @Test
    public void terminalThatWantsALoginFirstIsLoggedInAndAskedAgain() {
        // The terminal starts logged out. The payment, with no open, leaves it logged in and still
        // gets a 12-digit RRN, so the driver logs in when asked and repeats the payment.
        assertFalse(terminal.loggedIn);
        assertTrue(pay(3));
        assertTrue(terminal.loggedIn);
        assertTrue(driver.getRRNCode().matches("\\d{12}"));
    }

    @Test
    public void stoppedTerminalGivesErrorOne() {
        // Below the ephemeral ports, where the connect retries could meet themselves.
        set("ipAddress", "127.0.0.1:1");
        // Nothing listens on port 1, so open fails with error 1.
        assertFalse(driver.open());
        assertEquals(1, driver.getLastError());
    }

    @Test
    public void unsupportedOperationsAndLocales() {
        // The three authorisation operations are all refused; the error read next is the last
        // one's, -100.
        assertFalse(driver.authorisationByPaymentCard());
        assertFalse(driver.cancelAuthorisationByPaymentCard());
        assertFalse(driver.authConfirmationByPaymentCard());
        assertEquals(-100, driver.getLastError());
        // close with no open session fails. Its description follows the locale: Russian before any
        // setLocale call, English after setLocale("en").
        assertFalse(driver.close());
        assertEquals("Некорректные параметры в команде", driver.getLastErrorDescription());
        driver.setLocale("en");
        assertFalse(driver.close());
        assertEquals("Incorrect parameters", driver.getLastErrorDescription());
    }

    /**
     * Replaces setUp's terminal with one built with Long.MAX_VALUE instead of 100000, which
     * forwards authorisation to the given bank address. The new object is not kept, so
     * terminal.total no longer follows it.
     */
    void useTerminalWithBank(String bank) throws IOException {
        server.close();
        // Reassigning server lets tearDown close the new listener; the old one was closed just
        // above.
        server = new TerminalStandIn(1234567890L, Long.MAX_VALUE, bank).start(0);
        set("ipAddress", "127.0.0.1:" + server.getLocalPort());
    }

    @Test
    public void bankAuthorisesThroughTheHostChannel() throws IOException {
        // BankStandIn with 50000 approves 500 and declines 500.01, both checked below; lastCode is
        // the authorisation code it gave last.
        BankStandIn bank = new BankStandIn(50000);
        try (ServerSocket bankServer = bank.start(0)) {
            useTerminalWithBank("127.0.0.1:" + bankServer.getLocalPort());
            assertTrue(pay(10));
            // The authorisation code on the driver is the bank's, for the payment and for the
            // refund alike.
            assertEquals(bank.lastCode, driver.getAuthorizationCode());
            driver.setAmount(500);
            assertTrue(driver.returnPaymentByPaymentCard());
            assertEquals(bank.lastCode, driver.getAuthorizationCode());
            // The decline text is the bank's, since this terminal was built with Long.MAX_VALUE in
            // place of the 100000 that declined 1000.01 in an earlier test.
            assertFalse(pay(500.01));
            assertEquals("Ошибка оплаты:ОТКАЗ БАНКА", driver.getLastErrorDescription());
        }
    }

    @Test
    public void stoppedBankGivesADriverError() throws IOException {
        // Nothing listens on the bank's port 1. The payment fails with error 10, and the
        // description holds the terminal's code 03 and its no-connection text after the payment
        // error prefix.
        useTerminalWithBank("127.0.0.1:1");
        assertFalse(pay(10));
        assertEquals(10, driver.getLastError());
        assertTrue(driver.getLastErrorDescription().startsWith("Ошибка оплаты:03:НЕТ СВЯЗИ С БАНКОМ"));
    }
}
