package com.elbelia.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.tender247.util.AppConstants;

import com.elbelia.fcm.FCMService;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

import server.Server;

/**
 * The host's part for the tests and the start command: the replacement server on loopback, and what Android
 * itself runs before the app (the FirebaseApp and WorkManager start-up providers, which Robolectric skips), and the
 * device's push token, which Play services hands to the app's messaging service on a phone.
 */
public final class AppHost {

    public static Server server;

    public static Application start() throws Exception {
        if (server == null)
            server = Server.start(0);
        AppConstants.serviceUrl = server.url();
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app);
        if (!WorkManagerImpl.isInitialized() || WorkManagerImpl.getInstance().getApplicationContext() != app) {
            // WorkManager's instance outlives a test: each test's Application gets its own (its workers read its prefs),
            // and its own push token.
            Configuration configuration = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
            Robolectric.buildService(FCMService.class).create().get().onNewToken(UUID.randomUUID().toString());
        }
        return app;
    }

    /** Runs the main looper until the condition holds (background replies arrive on it), 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, waiting for it; null if none. */
    public static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
