/*
 * Declares the terminal operations a caller can run. Each takes a Tid and input values plus
 * holders (Msg, Slip, RRN, ACode) that the implementation fills, and returns whether the operation
 * succeeded. The last three methods read state left by the most recent operation.
 */
package ru.seltano.mm.service;

import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Condition;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;

public interface Lazy {
    boolean Open(Tid tid) throws Exception;
    boolean Sale(Tid tid, Amount sum, Msg msg, Slip slip, RRN rrn, ACode acode) throws Exception;
    boolean Credit(Tid tid, Amount sum, Msg msg, Slip slip, RRN rrn, ACode acode) throws Exception;
    boolean Reversal(Tid tid, Amount sum, RRN rrnReversal, Msg msg, Slip slip, RRN rrn, ACode acode) throws Exception;
    boolean Void(Tid tid, RRN rrnVoid, Msg msg, Slip slip, RRN rrn) throws Exception;
    boolean Settlement(Tid tid, Msg msg, Slip slip) throws Exception;
    boolean Report(Tid tid, RType rtype, Msg msg, Slip slip) throws Exception;
    boolean Info(Tid tid, RRN rrnInfo, Msg msg, Slip slip) throws Exception;

    long actualMid();
    /**
     * Returns the tid to put into a command: the one the terminal reported, or else the one passed
     * in.
     */
    int actualTid(Tid actualTid);
    Condition lastCond();
}
