/*
 * Checks Command.parse and matches on the two-character code at the start of a message, then
 * drives TransitionTable with walk through each dialogue a request can have with the terminal.
 * walk starts at FlowState.Start with the request and feeds each response in turn while the state
 * is not final. It returns where the dialogue ends: Final when completed, End after Rubad, Err on
 * a command out of place.
 */
package ru.seltano.mm.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Command's parse and matches, and each dialogue of ucs-protocol.md through TransitionTable. */
public class CommandTest {

    @Test
    public void parseGivesTheCommandOfTheFirstTwoChars() {
        // Only the first two characters decide: 30 gives R, 1A RevSale, 60 Respons and 70 n0,
        // whatever follows.
        assertEquals(Command.R, Command.parse("300000000000" + "00"));
        assertEquals(Command.RevSale, Command.parse("1A0019999900"));
        assertEquals(Command.Respons, Command.parse("60"));
        assertEquals(Command.n0, Command.parse("70XCOMM"));
        // null, a single character and the unmatched 99 all give Unknown.
        assertEquals(Command.Unknown, Command.parse(null));
        assertEquals(Command.Unknown, Command.parse("3"));
        assertEquals(Command.Unknown, Command.parse("99000"));
        assertEquals("31", FieldFormat.commandHeader(Command.Logok, 7).substring(0, 2));
        // The header is 14 characters: 12 before the length and two for the length, as in
        // ProtocolHandlerTest.
        assertEquals(14, Command.headerSize());
    }

    @Test
    public void matchesOnlyItsOwnChars() {
        assertTrue(Command.PrLine.matches("32..."));
        assertFalse(Command.PrLine.matches("33..."));
        // A message shorter than two characters matches nothing, and Unknown doesn't match even
        // the empty string.
        assertFalse(Command.PrLine.matches("3"));
        assertFalse(Command.Unknown.matches(""));
    }

    static FlowState walk(Command request, Command... responses) {
        // The request is both the event and the request for the first step.
        FlowState state = TransitionTable.nextState(FlowState.Start, request, request);
        for (Command response : responses) {
            // No response may follow a final state, so reaching Final early fails the walk.
            assertFalse(state.isFinal());
            state = TransitionTable.nextState(state, response, request);
        }
        return state;
    }

    @Test
    public void eachDialogueReachesItsFinalState() {
        assertEquals(FlowState.Final, walk(Command.R, Command.Logok));
        for (Command payment : new Command[]{Command.h, Command.Credit, Command.RevSale, Command.Void, Command.J, Command.FinDay}) {
            // Every payment-type request shares one dialogue: accept, two n0 messages, a response,
            // then printed lines ending with PrLast. RfnoLog alone also ends it.
            assertEquals(FlowState.Final, walk(payment, Command.Accept, Command.n0, Command.n0, Command.Respons,
                    Command.PrLine, Command.PrLine, Command.PrLast));
            assertEquals(FlowState.Final, walk(payment, Command.RfnoLog));
        }
        // RfnoRef is checked only after Void.
        assertEquals(FlowState.Final, walk(Command.Void, Command.RfnoRef));
        assertEquals(FlowState.Final, walk(Command.RepDay, Command.PrLine, Command.PrLast));
        // Rubad after n0 ends in End, not Final.
        assertEquals(FlowState.End, walk(Command.h, Command.Accept, Command.n0, Command.Rubad));
        // Logok where payment messages are expected, and n0 as a first request, both give Err.
        assertEquals(FlowState.Err, walk(Command.h, Command.Accept, Command.Logok));
        assertEquals(FlowState.Err, walk(Command.n0));
    }
}
