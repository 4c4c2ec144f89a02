/*
 * Stands in for the Android system around app tests. At construction it binds the soundboard
 * player and the cache service, and it keeps one instance per service class. It holds back
 * AsyncTasks and IntentService workers until settle runs. settle repeats rounds of running
 * background tasks, idling the main looper, handing started intents to onStartCommand and idling
 * the workers, until a round finds nothing new. Screens start through launch, and record's lists
 * fill only as the main looper runs, which settle does.
 */
package com.evretec.coughing.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part around the app under Robolectric: it creates the services, binds the
 * screen to them, delivers the intents the app starts and runs its background tasks.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every AsyncTask routed to it until runAll, so none runs between settle calls.
     */
    final PausedExecutorService background = new PausedExecutorService();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts up over every delivered start, giving each onStartCommand call a new id as the system
     * would.
     */
    private int startId;

    AppHost() {
        // a test starts with none of the receivers, players and cache maps an earlier test left behind
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field players = AudioService.class.getDeclaredField("services");
            players.setAccessible(true);
            ((List<?>) players.get(null)).clear();
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every AsyncTask the app executes goes to the paused background executor instead of
        // running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the device's decoder: any data source plays for 300 ms
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Both services are bound here, so a screen's bindService with an equal intent is answered
        // with the binder that each service's onBind returned.
        bind(new Intent("com.evretec.coughing.sounds.soundboard.action.START", null, app, SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    private void bind(Intent intent) {
        // Kept so that settle can tell these intents apart from started ones.
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    /**
     * Creates a service on first use by class name and keeps it, so binds, started intents and
     * service(Class) all reach the same instance.
     */
    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
            if (service instanceof IntentService) {
                // its worker runs an intent only when settle says so
                shadowOf(workerLooper(service)).pause();
            }
        }
        return service;
    }

    /**
     * the local broadcasts with these actions from now on.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The default category lets broadcasts that carry it, such as SetRingtoneService's, still
        // match the filter. Each broadcast reaches the list only once the main looper runs.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * the options menu as the screen's action bar holds it.
     */
    static Menu optionsMenu(Activity screen) {
        // Looks up the toolbar that the support library uses as the action bar, so the menu is the
        // one the screen inflated into it.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a start equal to a bind in all of those is skipped as well.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static Looper workerLooper(Service service) {
        try {
            // Reads IntentService's private worker looper, for which there is no public getter.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, and settle then runs whatever
        // it started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * runs what the app has set going until nothing is left: background tasks, the main looper,
     * and each started service's intents, an IntentService's on its own worker thread.
     */
    void settle() {
        // Each round can start new work, since a task's result may start a service and a handled
        // intent may post broadcasts, so rounds repeat rather than running once.
        while (true) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // as on a device, every started intent reaches onStartCommand before the workers run
            List<Service> busy = new ArrayList<>();
            boolean delivered = false;
            // Each call removes the next recorded start, so an intent is delivered only once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (isBind(intent)) {
                    // Robolectric lists a bind among the started services
                    continue;
                }
                Service service = service(intent.getComponent().getClassName());
                // Calling onStartCommand directly runs it on the test thread, as the main thread
                // would, before any worker handles an intent. This lets FileDownloader note a
                // cancel ahead of the queued downloads.
                service.onStartCommand(intent, 0, ++startId);
                delivered = true;
                if (service instanceof IntentService && !busy.contains(service)) {
                    busy.add(service);
                }
            }
            // Stops once a round has delivered no intent and no background task is queued. A
            // download started by a screen takes one round to deliver its intent, and the next
            // round finds nothing.
            if (!delivered && !background.hasQueuedTasks()) {
                return;
            }
            for (Service service : busy) {
                // Idling a worker runs its queued onHandleIntent calls, and the next round picks
                // up their broadcasts and any new starts.
                shadowOf(workerLooper(service)).idle();
            }
        }
    }
}
