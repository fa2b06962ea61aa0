package com.cmcc.aoe.event;

import com.cmcc.aoe.statemachine.message.AOEMessage;

public class AOEMsgEvent extends AOEEvent {
    public AOEMessage aMsgSendContent;
    public byte[] aMsgContent;
    public int aMsgMseq;
}
