package garsario.spb.melody.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part around AudioCacheService, for the tests and Start: creates the service,
 * hands it intents, starts each service that the code asks Android to start, runs the loopers
 * until that work has ended, and records every broadcast the service sends.
 */
class Host {

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final AudioCacheService service;
    private int startId;

    /** Each host starts as a fresh process: no local broadcast receivers and no cache registry. */
    Host() throws Exception {
        // Static fields outlive one test in the same JVM, so nulling them lets the next
        // getInstance call and the service begin with nothing registered.
        for(Field field : new Field[] {
            LocalBroadcastManager.class.getDeclaredField("mInstance"),
            AudioCacheService.class.getDeclaredField("caches")
        }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        IntentFilter filter = new IntentFilter();
        for(String action : new String[] {
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_CANCELLED,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_STATUS_CHANGE
        }) {
            filter.addAction(action);
        }
        // An intent with categories matches only a filter holding each of them, so this lets
        // broadcasts tagged with the default category reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created after the receiver is registered, so broadcasts sent from
        // onCreate are recorded too.
        service = Robolectric.setupService(AudioCacheService.class);
    }

    /** Delivers an intent to the service as startService does. */
    void send(Intent intent) {
        // Each delivery gets a new start id, beginning at 1.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Starts each service asked for, waits for it to stop itself, and delivers what it sent. */
    void run() throws Exception {
        // Runs posted main-thread work first, so services it starts are queued before polling.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Services started by a service run in this loop are also picked up here, until the queue
        // is empty.
        while((next = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> type =
                Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller =
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            // Polls up to about 2000 times 5 ms, or 10 s, idling the main looper so posted work
            // and broadcasts keep flowing while the service works.
            for(int i = 0; !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                if(i > 2000) {
                    throw new AssertionError(type.getSimpleName() + " did not finish");
                }
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            controller.destroy();
            // Delivers whatever onDestroy posted or sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the service has sent a broadcast of this action; returns the last. */
    Intent await(String action) throws Exception {
        // Earlier broadcasts stay in the list, so one sent before this call also matches. The scan
        // runs newest first.
        for(int i = 0; i < 1000; i++) {
            run();
            for(int k = broadcasts.size() - 1; k >= 0; k--) {
                if(action.equals(broadcasts.get(k).getAction())) {
                    return broadcasts.get(k);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Actions in the order received, duplicates kept.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for(Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
