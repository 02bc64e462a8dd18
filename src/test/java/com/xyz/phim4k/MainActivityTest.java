package com.xyz.phim4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import invocation.MethodCall;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import receiver.StateReceiver;
import reply.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PIP = "com.xyz.phim4k/pip";
    static final String STORAGE = "com.xyz.phim4k/download_storage";
    static final String TREE = "content://docs/tree/root";

    /** Records the answers of one call, as the Dart side would receive them. */
    static class Answers extends ArrayList<Object> implements MethodResult {
        public void success(Object result) { add(result); }
        public void error(String code, String message, Object details) { add(code + ": " + message); }
        public void notImplemented() { add("notImplemented"); }
    }

    final List<String> events = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        activity.messenger.listeners.put(PIP, (call, result) -> events.add(call.method + " " + call.arguments));
        controller.start().resume();
    }

    PackageManager getPackageManager() {
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    }

    Object call(String channel, String method, Object arguments) throws Exception {
        Answers answers = new Answers();
        activity.messenger.send(channel, new MethodCall(arguments, method), answers);
        activity.ioExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    Object update(String sessionId) throws Exception {
        Map<String, Object> arguments = new HashMap<>(Map.of("autoEnter", true, "playing", true, "viewReady", true));
        arguments.put("sessionId", sessionId);
        return call(PIP, "update", arguments);
    }

    @Test
    public void launchedActivityDrivesPictureInPictureThroughItsChannel() throws Exception {
        assertEquals(List.of("state {state=inline, foreground=true, sessionId=null}",
                "state {state=inline, foreground=true, sessionId=null}"), events);
        assertEquals("notImplemented", call(PIP, "resize", null));
        assertNull(update("s1"));
        assertTrue(activity.pipChannelHandler.stateReceiver != null);
        assertEquals(true, call(PIP, "enter", Map.of("sessionId", "s1")));
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void enterAnswersFalseForAnotherSessionOrWithoutSupport() throws Exception {
        assertEquals(false, call(PIP, "enter", Map.of("sessionId", "s1")));
        update("s1");
        assertEquals(false, call(PIP, "enter", Map.of("sessionId", "s2")));
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        activity.onUserLeaveHint();
        assertEquals(false, call(PIP, "enter", Map.of("sessionId", "s1")));
        assertTrue(!activity.isInPictureInPictureMode());
    }

    @Test
    public void lifecycleSendsStateEvents() throws Exception {
        update("s1");
        events.clear();
        controller.pause().stop();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        controller.start();
        assertEquals(List.of("state {state=inline, foreground=false, sessionId=s1}",
                "state {state=active, foreground=true, sessionId=s1}",
                "state {state=inline, foreground=true, sessionId=s1}"), events);
    }

    @Test
    public void windowActionReachesDartSideUntilTheSessionEnds() throws Exception {
        Intent pause = new Intent(StateReceiver.ACTION).setPackage(activity.getPackageName())
                .putExtra(StateReceiver.EXTRA_ACTION, "pause");
        update("s1");
        events.clear();
        activity.sendBroadcast(pause);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("action {state=inline, foreground=true, sessionId=s1, action=pause}"), events);
        update(null);
        assertNull(activity.pipChannelHandler.stateReceiver);
        activity.sendBroadcast(pause);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    @Test
    public void destroyLeavesThePipChannelWithoutHandler() {
        controller.pause().stop().destroy();
        Answers answers = new Answers();
        activity.messenger.send(PIP, new MethodCall(null, "enter"), answers);
        assertEquals(List.of("notImplemented"), answers);
        assertNull(activity.pipChannelHandler);
    }
}
