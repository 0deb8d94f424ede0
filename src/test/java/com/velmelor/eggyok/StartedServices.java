package com.velmelor.eggyok;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric only records the services the app starts: this hands each recorded IntentService
 * intent to a fresh instance of its service, as Android would, and delivers the broadcasts that
 * follow, until none is left.
 */
final class StartedServices {
    private StartedServices() {
    }

    @SuppressWarnings("unchecked")
    static void run() {
        Looper main = Looper.getMainLooper();
        // Runs posted work first, since that may start the first service.
        shadowOf(main).idle();
        for (Intent intent = next(); intent != null; intent = next()) {
            try {
                Class<? extends IntentService> service = (Class<? extends IntentService>)
                        Class.forName(intent.getComponent().getClassName());
                // handleIntent runs onHandleIntent synchronously on a new instance, which is then
                // destroyed, as after a real IntentService's single intent.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // An intent naming a class that cannot be found fails the test.
                throw new AssertionError(e);
            }
            // Delivers the broadcasts this service sent; their receivers may start more services,
            // which the loop picks up.
            shadowOf(main).idle();
        }
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
