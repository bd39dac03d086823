package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The player service's binder: hands out one player per (appId, pageId, playerId). */
public interface IPlayerService extends IInterface {

    IPlayer getPlayer(String appId, int pageId, String playerId);

    abstract class Stub extends Binder implements IPlayerService {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service runs in the caller's process, so the binder is the local Stub itself. */
        public static IPlayerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IPlayerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
