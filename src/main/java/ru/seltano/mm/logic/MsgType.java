/*
 * Message kinds that TransitionTable uses as columns when picking the next FlowState; UniErr and
 * Wait get default moves in every live row.
 */
package ru.seltano.mm.logic;

public enum MsgType {
    Err,
    Login,
    Payment,
    FstStp,
    FstRsp,
    PinReq,
    OnlReq,
    AthRes,
    AddRes,
    TrnRes,
    PrtLin,
    TimOut,
    Break,
    Wait,
    /** Фатальная ошибка, приводящая к завершению транзакции **/
    UniErr,
    PrtLst,
    Notify,
    ResLst
    ;

}
