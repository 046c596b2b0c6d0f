/*
 * Drives terminal operations through a PaymentSession. Each operation first calls prepare, which
 * resets the shared journal and condition. It then builds a length-prefixed packet from a command
 * header and a payload and sends it. The session forwards every received message to pass, which
 * sorts it into journal.reply, journal.slip or journal.error, updates currentTid and condition,
 * and sets the reOpen flag. After the send, sendAndCheck may open the terminal again and resend
 * the packet, and the result is then read from the journal. The operations and getters are
 * synchronized on this instance, so one operation owns the journal at a time.
 */
package ru.seltano.mm.service;

import java.io.IOException;
import java.util.Properties;

import ru.seltano.mm.logger.Logger;
import ru.seltano.mm.logic.Command;
import ru.seltano.mm.logic.FieldFormat;
import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Condition;
import ru.seltano.mm.primitives.Fillable;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.Packet;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;

public class LazyImpl implements Watchdog, Lazy {

    PaymentSession payment;
    /**
     * Holds the reply, the slip and the error collected from callbacks. prepare resets it, so it
     * only reflects the current operation.
     */
    Packet journal;
    /**
     * Tid taken from Logok messages. prepare sets it back to AUTO, so actualTid uses the caller's
     * tid until the terminal reports one.
     */
    Tid currentTid;
    Condition condition;
    /**
     * Appended after the formatted amount, in Sale only.
     */
    public String suffix = "";

    /* ReOpen */
    private boolean reOpen = false;
    /**
     * Read from the "ReOpen" property, which defaults to true. When it is false, reOpen stays
     * false and sendAndCheck never resends.
     */
    final boolean reOpenEnabled;

    public LazyImpl(Properties config) throws IOException {
        // The session is given this object as its listener, so every message it receives arrives
        // in pass. No response queue or context is given.
        payment = new PaymentSession(this, null, null, config);
        journal = new Packet();
        currentTid = new Tid(Tid.AUTO);
        condition = new Condition();
        reOpenEnabled = Boolean.parseBoolean(
                config.getProperty("ReOpen", "true"));
    }

    @Override
    public synchronized boolean Open(Tid tid) throws Exception {
        // With a null slip, prepare never runs initialize, so Open sends R with whatever tid
        // actualTid yields.
        if (!prepare(null, tid))
            return false;

        // order is true when execute returned 9. complete is true when no error message was
        // recorded.
        boolean order = payment.isApproved(FieldFormat.appendLengthPrefixed(
                FieldFormat.commandHeader(Command.R, actualTid(tid)), ""));

        boolean complete = fillReceipt(null);

        return order && complete;
    }

    @Override
    public synchronized boolean Sale(Tid tid, Amount amount, Msg msg, Slip slip, RRN rrn, ACode acode) throws Exception {
        if (!prepare(slip, tid, amount))
            return false;

        String payload = FieldFormat.formatLong12(amount.getAmount())
                + suffix;

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.h, actualTid(tid)),
                payload);

        payment.isApproved(packet);

        // Resends only if the last message from the first send set reOpen.
        sendAndCheck(slip, tid, packet);

        journal.reply.extract(null, msg, rrn, acode);

        // Success needs a filled reply whose response code is "00". fillReceipt also copies any
        // recorded error into msg.
        return isSuccessful(msg);
    }

    @Override
    public synchronized boolean Credit(Tid tid, Amount amount, Msg msg, Slip slip, RRN rrn, ACode acode)  throws Exception{
        if (!prepare(slip, tid, amount))
            return false;

        String payload = FieldFormat.formatLong12(amount.getAmount());

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.Credit, actualTid(tid)),
                payload);

        payment.isApproved(packet);

        sendAndCheck(slip, tid, packet);

        journal.reply.extract(null, msg, rrn, acode);

        return isSuccessful(msg);
    }

    @Override
    public synchronized boolean Reversal(Tid tid, Amount amount, RRN rrnReversal, Msg msg, Slip slip, RRN rrn, ACode acode) throws Exception{
        if (!prepare(slip, tid, amount, rrnReversal))
            return false;

        // The payload carries both the amount and the RRN of the operation being reversed.
        String payload = FieldFormat.formatLongWithPrefix(amount.getAmount(), rrnReversal.getRrn());

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.RevSale, actualTid(tid)),
                payload);

        payment.isApproved(packet);

        sendAndCheck(slip, tid, packet);

        journal.reply.extract(null, msg, rrn, acode);

        return isSuccessful(msg);
    }

    @Override
    public synchronized boolean Void(Tid tid, RRN rrnVoid, Msg msg, Slip slip, RRN rrn) throws Exception {
        if (!prepare(slip, tid, rrnVoid))
            return false;

        String payload = FieldFormat.padLeft12(rrnVoid.getRrn());

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.Void, actualTid(tid)),
                payload);

        payment.isApproved(packet);

        sendAndCheck(slip, tid, packet);

        // There is no ACode output for Void, so null is passed in its place.
        journal.reply.extract(null, msg, rrn, null);

        return isSuccessful(msg);
    }

    @Override
    public synchronized boolean Settlement(Tid tid, Msg msg, Slip slip) throws Exception {
        if (!prepare(slip, tid))
            return false;

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.FinDay, actualTid(tid)),
                "");

        boolean order = payment.isApproved(packet);

        boolean complete = sendAndCheck(slip, tid, packet);

        // Copies any recorded error text into msg. It is false if any error message arrived.
        boolean summary = fillReceipt(msg);

        return order && complete && summary;
    }

    @Override
    public synchronized boolean Report(Tid tid, RType rtype, Msg msg, Slip slip) throws Exception {
        if (!prepare(slip, tid, rtype))
            return false;

        String payload = FieldFormat.formatChar(rtype.getType());

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.RepDay, actualTid(tid)),
                payload);

        boolean order = payment.isApproved(packet);

        boolean complete = sendAndCheck(slip, tid, packet);

        boolean summary = fillReceipt(msg);

        return order && complete && summary;
    }

    @Override
    public synchronized boolean Info(Tid tid, RRN rrnInfo, Msg msg, Slip slip) throws Exception {
        if (!prepare(slip, tid, rrnInfo))
            return false;

        String payload = FieldFormat.padLeft12(rrnInfo.getRrn());

        String packet = FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.J, actualTid(tid)),
                payload);

        payment.isApproved(packet);

        sendAndCheck(slip, tid, packet);

        journal.reply.extract(null, msg, null, null);

        return isSuccessful(msg);
    }

    /**
     * Called from prepare when the caller's tid is AUTO. It sends R with AUTO and payload "2". A
     * Logok answer sets currentTid, so the actualTid of the following operation uses the tid the
     * terminal reported. It calls prepare with a null slip, so it cannot recurse into itself.
     */
    synchronized boolean initialize() throws Exception {
        if (!prepare(null))
            return false;

        boolean order = payment.isApproved(FieldFormat.appendLengthPrefixed(
                FieldFormat.commandHeader(Command.R, Tid.AUTO), "2"));

        boolean complete = fillReceipt(null);

        return order && complete;
    }

    boolean isSuccessful(Msg msg) {

        fillReceipt(msg);

        return journal.reply.isFill() && "00".equals(journal.reply.responseCode());
    }

    /**
     * Returns true when no reopen was flagged. Otherwise it resets the journal, which drops the
     * reply and error from the first attempt, sends R, and resends the packet only if R was
     * approved. reOpen reflects only the last message passed, because pass overwrites it each
     * time.
     */
    boolean sendAndCheck(Slip slip, Tid tid, String packet) throws Exception {
        boolean sendResult = true;

        if (reOpen) {
            Logger.e("Lazy", "ReOpen: ");

            journal.reset(slip);
            if (payment.isApproved(FieldFormat.appendLengthPrefixed(FieldFormat.commandHeader(Command.R, actualTid(tid)), ""))) {
                sendResult = payment.isApproved(packet);
            } else {
                sendResult = false;
            }
        }
        return sendResult;
    }
    /**
     * @return true if everything was prepared with success
     */
    boolean prepare(Slip slip, Fillable... fillable) throws Exception {

        // Clears the tid from an earlier Logok so it does not carry over into this operation.
        currentTid.setTid(Tid.AUTO);

        journal.reset(slip);
        condition.reset();

        boolean every = Packet.allFilled(fillable);

        int tid = -1;
        if (every) {
            try {
                // The first fillable is read as a Tid. All callers here put tid first. With no
                // fillables, as from initialize, or with a first fillable that is not a Tid, tid
                // stays -1.
                tid = fillable.length > 0 ? ((Tid) fillable[0]).getTid() : -1;
            } catch (ClassCastException cce) {
                ;
            }
        }

        /* a zero tid requires initializing the terminal first */
        if (slip != null && every && tid == Tid.AUTO) {
            // This is reached only with a slip, all inputs filled and a caller tid of AUTO. Open
            // and initialize pass a null slip and so skip it.
            every = initialize();

            // After a successful initialize, the journal is reset again so the reply and error
            // from R do not count toward the operation. The slip is reattached.
            if (every)
                journal.reset(slip);
        }

        return every;
    }

    @Override
    public synchronized long actualMid() {
        try {
            // Parses the merchant id from the last reply. If the text is not a number, the result
            // is -1.
            return Long.parseLong(journal.reply.merchantId());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    @Override
    public synchronized int actualTid(Tid tid) {
        // For example, the caller passes AUTO. If no Logok has arrived since prepare, AUTO is
        // returned. After a Logok, the terminal's tid is returned.
        return (currentTid.getTid() != Tid.AUTO ? currentTid : tid).getTid();
    }

    boolean fillReceipt(Msg msg) {
        // Writes "code:text" into msg when an error was recorded. With a null msg it only reports
        // whether there is an error.
        if (msg != null && journal.error.isFill()) {
            msg.setMessage(journal.error.code() + ":" + journal.error.text());
        }
        return !journal.error.isFill();
    }

    @Override
    public synchronized Condition lastCond() {
        return condition;
    }

    @Override
    public void pass(Object context, int index, String packet) {

            // Only the first Respons message of an operation is kept; later ones are ignored.
            if (Command.Respons.matches(packet) && !journal.reply.isFill()) {
                journal.reply.Fill(packet);
            }

            // Print lines are collected only when the operation was given a slip.
            if (journal.slip != null
                    && (Command.PrLine.matches(packet) || Command.PrLast.matches(packet))) {
                journal.slip.addStripped(packet);
            }

            if (Command.Rubad.matches(packet)) {
                journal.error.Fill(packet);
            }

            /* condition */
            if (Command.Logok.matches(packet)) {
                currentTid.Fill(packet);
                condition.Fill(packet);
            }

            // If the RfnoRef message alone does not fill the error, it is filled again with a
            // fixed text appended.
            if (Command.RfnoRef.matches(packet) && !journal.error.Fill(packet)) {
                journal.error.Fill(packet + "Z4Транзакция не найдена");
            }

            /* ReOpen */
            if (reOpenEnabled)
                reOpen = Command.RfnoLog.matches(packet);

    }
}
