/*
 * Holds a fixed state machine for a transaction flow: a map from each FlowState to a row that maps
 * every MsgType to the next FlowState. createRow first fills the rows with defaults, and the
 * static initializer then overwrites specific moves. nextState derives the MsgType from the sent
 * and received Commands and looks it up, falling back to Err.
 */
package ru.seltano.mm.logic;

import java.util.EnumMap;
import java.util.Map;

public class TransitionTable {

    /**
     * Double-brace initializer: it runs once at class load and creates every row before any
     * override, so each get below returns a full row.
     */
    static final Map<FlowState, Map<MsgType, FlowState>> transitions = new EnumMap<FlowState, Map<MsgType, FlowState>>(FlowState.class){{
        for (FlowState value : FlowState.values()) {
            put(value, createRow(value));
        }
        Map<MsgType, FlowState> _fst = get(FlowState.Start);
        _fst.put(MsgType.Login, FlowState.Ready);
        _fst.put(MsgType.Payment, FlowState.S1);
        _fst.put(MsgType.Notify, FlowState.S0);
        // Overrides the default of staying put, so Wait in Start leads to Err.
        _fst.put(MsgType.Wait, FlowState.Err);

        Map<MsgType, FlowState> _rdy = get(FlowState.Ready);
        _rdy.put(MsgType.Login, FlowState.Final);
        _rdy.put(MsgType.Payment, FlowState.S1);
        _rdy.put(MsgType.Notify, FlowState.S0);

        Map<MsgType, FlowState> _s0 = get(FlowState.S0);
        _s0.put(MsgType.FstStp, FlowState.Final);
        _s0.put(MsgType.FstRsp, FlowState.Final);

        Map<MsgType, FlowState> _s1 = get(FlowState.S1);
        _s1.put(MsgType.FstStp, FlowState.Final);
        _s1.put(MsgType.FstRsp, FlowState.S2);
        _s1.put(MsgType.AddRes, FlowState.S2B);

        Map<MsgType, FlowState> _s2 = get(FlowState.S2);
        _s2.put(MsgType.FstRsp, FlowState.S2);
        _s2.put(MsgType.PinReq, FlowState.S2A);
        _s2.put(MsgType.OnlReq, FlowState.OnLine);
        _s2.put(MsgType.AthRes, FlowState.Save);
        _s2.put(MsgType.TrnRes, FlowState.S2B);
        _s2.put(MsgType.ResLst, FlowState.Final);

        Map<MsgType, FlowState> _s2a = get(FlowState.S2A);
        _s2a.put(MsgType.PinReq, FlowState.S2A);
        _s2a.put(MsgType.OnlReq, FlowState.OnLine);
        _s2a.put(MsgType.AthRes, FlowState.Save);
        _s2a.put(MsgType.ResLst, FlowState.Final);

        Map<MsgType, FlowState> _s2b = get(FlowState.S2B);
        _s2b.put(MsgType.FstStp, FlowState.Final);
        _s2b.put(MsgType.PrtLin, FlowState.Cheque);
        _s2b.put(MsgType.PrtLst, FlowState.Final);

        Map<MsgType, FlowState> _se = get(FlowState.SE);
        _se.put(MsgType.FstStp, FlowState.Final);
        _se.put(MsgType.AddRes, FlowState.Final);
        _se.put(MsgType.TrnRes, FlowState.Final);

        Map<MsgType, FlowState> _onl = get(FlowState.OnLine);
        _onl.put(MsgType.OnlReq, FlowState.OnLine);
        _onl.put(MsgType.AthRes, FlowState.Save);
        _onl.put(MsgType.ResLst, FlowState.Final);

        Map<MsgType, FlowState> _sav = get(FlowState.Save);
        _sav.put(MsgType.PrtLin, FlowState.Cheque);
        _sav.put(MsgType.PrtLst, FlowState.Final);

        Map<MsgType, FlowState> _che = get(FlowState.Cheque);
        _che.put(MsgType.PrtLin, FlowState.Cheque);
        _che.put(MsgType.PrtLst, FlowState.Final);
    }};

    /**
     * Every column starts at Err. Rows other than Err, End and Final send UniErr to End and keep
     * the current state on Wait; the three terminal rows map everything to Err.
     */
    static Map<MsgType, FlowState> createRow(FlowState row) {
        Map<MsgType, FlowState> newRow = new EnumMap<MsgType, FlowState>(MsgType.class);
        for (MsgType col : MsgType.values()) {
            FlowState value = FlowState.Err;
            if (!(row == FlowState.Err || row == FlowState.End || row == FlowState.Final)) {
                switch (col) {
                    case UniErr:
                        value = FlowState.End;
                        break;
                    case Wait:
                        value = row;
                        break;
                }
            }
            newRow.put(col, value);
        }
        return newRow;
    }

    /**
     * Example: in S1 a command pair that maps to FstRsp gives S2, while one that maps to FstStp
     * gives Final.
     */
    public static FlowState nextState(FlowState state, Command sndFrom, Command rcvTo) {
        FlowState result;
        if (Command.RepDay.equals(rcvTo) && FlowState.S1.equals(state))
            state = FlowState.S2B; // Для дня в s1 - идем сразу в печать
        // After the RepDay switch, S1 reads the S2B row, so PrtLin gives Cheque and PrtLst gives
        // Final.
        Map<MsgType, FlowState> row = transitions.get(state);
        if (row != null) result = row.get(sndFrom.toMsgType(rcvTo));
        else result = null;
        // Rows cover every MsgType, so null here comes from a null state or a null message type;
        // both end in Err.
        if (result == null)
            result = FlowState.Err;
        return result;
    }
}
