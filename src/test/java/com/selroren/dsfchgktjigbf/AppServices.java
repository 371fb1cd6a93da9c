package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app's services for its screens under Robolectric, which by itself only records
 * startService and binds with no binder: the audio and cache services are bound for real, and
 * run() hands every started service its intent (an IntentService's work runs at once) and
 * delivers what follows on the main looper. One instance of each service, as on a device.
 */
final class AppServices {
    /**
     * Robolectric's application for this test; every service and binding below is tied to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** Robolectric lists a bound intent among the started ones: these are only bound. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<Intent.FilterComparison>();
    /**
     * Counts across all services in this instance, so each onStartCommand gets a new id, the first
     * being 1.
     */
    private int startId;

    AppServices() {
        ShadowApplication shadow = shadowOf(app);
        // the screens (and the audio service) bind the cache service plainly, the screens bind the
        // audio service with its START or PLAY action
        IBinder cache = get(AudioCacheService.class).onBind(new Intent());
        // The cache service is created and its binding registered before the audio service is
        // created, so a bind to the cache service made while the audio service is created finds a
        // binder.
        bindOnly.add(bind(shadow, new Intent(app, AudioCacheService.class), cache));
        IBinder audio = get(AudioService.class).onBind(new Intent());
        bindOnly.add(bind(shadow, new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, app,
                AudioService.class), audio));
        // Not added to bindOnly: a started intent with the PLAY action is still delivered as a
        // start.
        bind(shadow, new Intent(get(AudioService.class).getPlayAction(), null, app, AudioService.class), audio);
    }

    private static Intent.FilterComparison bind(ShadowApplication shadow, Intent intent, IBinder binder) {
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        // FilterComparison ignores extras, so a started intent with the same action and component
        // is skipped whatever extras it carries.
        return new Intent.FilterComparison(intent);
    }

    /** The running instance of the service, created on first use. */
    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // onCreate runs once per service; later starts reuse this instance, so service state
            // lasts across run() calls.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Hands the started services their intents and runs the main looper until nothing is left. */
    void run() {
        ShadowApplication shadow = shadowOf(app);
        // Idling the looper can queue further starts, so another round follows until none is left.
        do {
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null)
                if (!bindOnly.contains(new Intent.FilterComparison(intent)))
                    deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadow.peekNextStartedService() != null);
    }

    /** run() until done holds, while background work (downloads, tasks) goes on; 10 s at most. */
    void await(Callable<Boolean> done) throws Exception {
        // The deadline is checked only between rounds, so one long run() can go past 10 s.
        long end = System.currentTimeMillis() + 10000;
        for (run(); !done.call(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads time to finish work that the next run() then delivers.
            Thread.sleep(10);
        }
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            // The intent must name its service class as its component.
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = get(type);
            if (service instanceof IntentService) {
                // Looked up on the class itself, so onHandleIntent must be declared by that class,
                // not only inherited; reflection is used because the method is protected.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 marks a first delivery, not a redelivery or a retry.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Runtime exceptions reach the test unwrapped; checked exceptions and errors become an
            // AssertionError that names the component.
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new AssertionError(component + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(component + ": " + e, e);
        }
    }
}
