/*
 * Keeps the current Event and, for the two request codes checked, forwards activity results to
 * that event's API instance from MopPluginService with its callback; setEvent must come first, and
 * true is returned for every code.
 */
package com.syvonix.mop;

import T3.u_2;

import android.content.Intent;

import com.syvonix.mop.interfaces.Event;
import com.syvonix.mop.service.MopPluginService;

public class MopPluginDelegate implements u_2 {

    private Event mEvent;

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 16777216
                || requestCode == 16777217){
            MopPluginService.getInstance().getApisManager().getApiInstance(mEvent)
                    .onActivityResult(requestCode, resultCode, data, mEvent.getCallback());
        }
        return true;
    }
}
