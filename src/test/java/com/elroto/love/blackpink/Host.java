/*
 * Stands in for the Android system in Robolectric tests of this app. The constructor resets static
 * state, gives every MediaPlayer clip the length DURATION_MS and registers binders for the two
 * bindable services, so a Host must be built before any screen is launched. launch builds the
 * launcher activity and then drains the started-service queue through runServices, which takes
 * intents from nextStarted and hands each to start. Bound and started services of one class share
 * a single instance, kept in the services map and created lazily by service.
 */
package com.elroto.love.blackpink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the Android system's part under Robolectric: launches the manifest's launcher activity,
 * binds the services it binds, runs the services it starts, and gives MediaPlayer a decoder that
 * knows every clip as DURATION_MS long.
 */
final class Host {
    /**
     * Sixty thousand milliseconds, reported as the length of every data source MediaPlayer opens.
     */
    static final int DURATION_MS = 60_000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, used by bindable, service and start, so a bound service
     * and a started one of the same class are the same object.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison compares by Intent.filterEquals (action, data, type, component, categories)
     * and ignores extras, so a bind intent with extras still matches its registered form.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Grows by one on every start, so each start gets a larger id than any before; the
     * IntentService wait below relies on this.
     */
    private int startId;

    Host() {
        // Nulling these statics by reflection makes each test start without a playlist or cache
        // map left by an earlier one.
        clearStatic(Audio514682_PlaylistManager.class, "currentPlaylist");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // a fresh process: no receivers of screens that earlier tests left running
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes prepare finish at
        // once, whatever the source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // A bindService only gets the binder if its intent equals one of these under
        // FilterComparison.
        bindable(AudioService.class, new Intent("com.elroto.love.blackpink.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Launches the activity the manifest names for the launcher, with the given extras, and runs
     * the services it starts.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        // Takes the first launcher; a manifest without one makes get(0) throw.
        String name = launchers.get(0).activityInfo.name;
        intent.setClassName(app, name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs create, start, post-create and resume and makes the window visible;
        // services those callbacks start stay queued until runServices below.
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
        runServices();
        return controller;
    }

    /**
     * The running instance of a service that is bound or started, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs every started service intent, and those they start in turn, until none is left.
     */
    void runServices() {
        // nextStarted idles the main looper before each pick, so a service started by an earlier
        // one's work is still found; the loop ends only on an empty queue.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            start(intent);
        }
        idle();
    }

    /**
     * Runs one started intent as Android would: onStartCommand of the running service, or, for an
     * IntentService, a new instance whose worker thread handles it until it stops itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void start(Intent intent) {
        Class<? extends Service> type;
        try {
            // The intent must be explicit, since the class comes from its component name; an
            // unknown class fails the test.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // Robolectric's startCommand would call onHandleIntent on this thread and skip
            // onStartCommand, so the service's own onStartCommand is called as Android calls it.
            IntentServiceController controller = Robolectric.buildIntentService((Class) type, intent).create();
            ((Service) controller.get()).onStartCommand(intent, 0, ++startId);
            // A handler that never stops itself fails the test after 30 seconds instead of hanging
            // it.
            long deadline = System.currentTimeMillis() + 30_000;
            // Waiting for a stopSelf id at least this start's id keeps an earlier stop from ending
            // the wait: with startId 3, a recorded stopSelf(2) keeps the loop going.
            while (!shadowOf((Service) controller.get()).isStoppedBySelf() || shadowOf((Service) controller.get()).getStopSelfId() < startId) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError(type.getSimpleName() + " did not finish " + intent);
                }
                // Idling runs main-thread work the worker posts, such as local broadcasts, while
                // it is busy; the 5 ms sleep keeps the loop from spinning.
                idle();
                sleep();
            }
            // onDestroy quits the IntentService's worker looper, so no worker outlives this start.
            controller.destroy();
        } else {
            // Creates the instance if neither a bind nor an earlier start has, then delivers with
            // flags 0 and the next id.
            service(type);
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    /**
     * The next intent an app component started, after the main looper has run what is due.
     */
    Intent nextStarted() {
        idle();
        // Each call removes the intent it returns from Robolectric's queue, so every intent is run
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric lists the intents of bindService among the started ones; a bind starts
        // nothing, so those are passed over.
        while (intent != null && bindIntents.contains(new Intent.FilterComparison(intent))) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the given time pass on the main looper, running what falls due.
     */
    void idleFor(long millis) {
        // Unlike idle, this moves the looper clock forward, so posts delayed up to millis fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        bindIntents.add(new Intent.FilterComparison(intent));
        // Creates the service now and registers its onBind result, so a matching bindService
        // connects at once to the instance start later uses.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * A wrong field name fails the test with AssertionError instead of being skipped.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
