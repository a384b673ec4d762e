package com.draderen.guccimaneofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Does the system's part, and no more, for the app under Robolectric: runs the services that the
 * app starts, each intent of an IntentService on a fresh instance as its worker would, and hands
 * the one AudioCacheService's binder to bindService.
 */
final class AndroidSystem {
    static AudioCacheService cacheService;

    /** A new app's LocalBroadcastManager, without the receivers of the tests before. */
    static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        cacheService = null;
    }

    static AudioCacheService bindCacheService() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        return cacheService;
    }

    /** Runs what was started until nothing more is; returns how many intents it ran. */
    static int run() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Intent intent; ; count++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return count;
            }
            handle(intent);
        }
    }

    static void handle(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                // Robolectric lists a bind among the started services; bindCacheService did its part.
                return;
            }
            if (type == AudioCacheService.class) {
                if (cacheService == null) {
                    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
                }
                cacheService.onStartCommand(intent, 0, 1);
                return;
            }
            if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                // A cancel acts on a running instance; here none runs between intents.
                return;
            }
            handle(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs one intent on an IntentService's worker, here the calling thread, and delivers the broadcasts. */
    static void handle(Service service, Intent intent) {
        try {
            Method handler = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
