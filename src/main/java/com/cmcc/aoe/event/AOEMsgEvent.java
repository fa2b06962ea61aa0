/*
 * Event pairing an outgoing AOEMessage with raw bytes and an integer sequence.
 */
package com.cmcc.aoe.event;

import com.cmcc.aoe.statemachine.message.AOEMessage;

public class AOEMsgEvent extends AOEEvent {
    public AOEMessage mMsgSendContent;
    public byte[] mMsgContent;
    public int mMsgMseq;
}
