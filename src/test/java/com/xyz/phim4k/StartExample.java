/*
 * Runs one pass over the app's channels under Robolectric and prints each call, answer and pip
 * event instead of asserting anything. It turns on picture-in-picture and puts a printing listener
 * on the pip channel between create and start, so the start-up state events appear. It then picks
 * a folder, looks up a file in it, and deletes that file. It opens the same URI in an external
 * player, updates and enters picture-in-picture, and destroys the activity. Unlike
 * MainActivityTest it registers no content providers.
 */
package com.xyz.phim4k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.util.Map;

import invocation.MethodCall;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import reply.MethodResult;

/**
 * The start: launches MainActivity under Robolectric as Android does and, as the Dart side would,
 * sends calls on each channel, printing each answer and each event that the app sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    MainActivity activity;

    /**
     * Waits as MainActivityTest.call does, but does not check how many answers arrive: each one is
     * printed.
     */
    void send(String channel, String method, Object arguments) throws Exception {
        System.out.println("call " + method + " " + arguments);
        activity.messenger.send(channel, new MethodCall(arguments, method), new MethodResult() {
            public void success(Object result) { System.out.println("  answer " + result); }
            public void error(String code, String message, Object details) { System.out.println("  error " + code + ": " + message); }
            public void notImplemented() { System.out.println("  not implemented"); }
        });
        activity.ioExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // A device that supports picture-in-picture.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        activity.messenger.listeners.put("com.xyz.phim4k/pip",
                (call, result) -> System.out.println("event " + call.method + " " + call.arguments));
        controller.start().resume();

        String storage = "com.xyz.phim4k/download_storage";
        // A null argument makes the picker start at its default folder.
        send(storage, "pickFolder", null);
        // The system's picker grants read and write on the folder that it was started at.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's own initial URI is fed back as the picked folder.
        Uri folder = picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        System.out.println("picker " + picker.getAction() + " at " + folder);
        // Granting both read and write lets the pick pass the writability check that
        // MainActivityTest exercises.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        send(storage, "findFile", Map.of("name", "film.mp4", "token", folder.toString()));
        send(storage, "deleteFile", "content://media/external/downloads/5");
        send("com.xyz.phim4k/external_player", "openFile",
                Map.of("uri", "content://media/external/downloads/5", "mimeType", "video/mp4"));
        String pip = "com.xyz.phim4k/pip";
        // All flags are true, so from Android 12 the window's auto-enter is switched on for
        // session "film", and enter below names the same session.
        send(pip, "update", Map.of("sessionId", "film", "autoEnter", true, "playing", true, "viewReady", true));
        send(pip, "enter", Map.of("sessionId", "film"));
        // Destroying the activity ends the pass and, as MainActivityTest shows, removes the pip
        // handler from the messenger.
        controller.pause().stop().destroy();
    }
}
