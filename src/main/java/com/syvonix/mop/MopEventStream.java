/*
 * Holds the sink given by onListen and cleared by onCancel; send wraps channel, event and body in
 * one map and passes it to that sink, doing nothing while no sink is set.
 */
package com.syvonix.mop;

import T3.h_2;
import T3.i;
import T3.j_2;

import java.util.HashMap;

public class MopEventStream implements j_2 {

    h_2 mEventSlink;

    @Override
    public void onListen(Object o, h_2 eventSink) {
        mEventSlink = eventSink;
    }

    @Override
    public void onCancel(Object o) {
        mEventSlink = null;
    }

    public void send(String channel, String event, Object body) {
        if (mEventSlink != null) {
            HashMap<String, Object> msg = new HashMap<>();
            msg.put("channel", channel);
            msg.put("event", event);
            msg.put("body", body);
            ((i) mEventSlink).a(msg);
        }

    }

}
