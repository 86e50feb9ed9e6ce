package in.pridetra.app.focus.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Background service that MainActivity starts and binds; the binder hands out the service itself.
 */
public class BlueComms extends Service {

    /**
     * One binder per service instance, returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Works only for binding within the same process: the caller casts the IBinder to reach the
     * service directly.
     */
    public class LocalBinder extends Binder {
        public BlueComms getServerInstance() {
            return BlueComms.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
