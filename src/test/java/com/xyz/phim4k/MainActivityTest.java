/*
 * Runs MainActivity under Robolectric and drives its picture-in-picture, download-storage and
 * external-player channels through the activity's messenger, as the Dart side would. launch turns
 * on the picture-in-picture feature and records every call the app makes on the pip channel into
 * events before the activity starts. call sends one method call, waits on an empty task submitted
 * to the activity's ioExecutor, and idles the main looper, so answers posted back to the main
 * thread are counted. Two content providers serve fixed rows for the storage tests.
 */
package com.xyz.phim4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;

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
    static final String EXTERNAL = "com.xyz.phim4k/external_player";
    static final String TREE = "content://docs/tree/root";
    /**
     * The folder the picker starts at when pickFolder gets a blank argument.
     */
    static final String DOWNLOADS = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FPhim4K";
    /**
     * Row 5 of Media, the only URI that Media.delete reports as deleted.
     */
    static final String FILM = "content://media/external/downloads/5";

    /** Records the answers of one call, as the Dart side would receive them. */
    static class Answers extends ArrayList<Object> implements MethodResult {
        public void success(Object result) { add(result); }
        public void error(String code, String message, Object details) { add(code + ": " + message); }
        public void notImplemented() { add("notImplemented"); }
    }

    /**
     * Each entry is "method arguments". The handler builds its event map from mutableMapOf, which
     * keeps insertion order, so state, foreground and sessionId print in that order with extra
     * entries after them.
     */
    final List<String> events = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // Set before create so that the feature is in place when the activity builds its channels.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Installed after create, because the messenger is made in onCreate, but before start and
        // resume, so the state events those steps send are recorded.
        activity.messenger.listeners.put(PIP, (call, result) -> events.add(call.method + " " + call.arguments));
        controller.start().resume();
    }

    /** MediaStore's Downloads, holding film.mp4 of 42 bytes in Download/Phim4K/ as row 5. */
    public static class Media extends ContentProvider {
        /**
         * A null selection means a lookup by URI, which answers size 42. A name and relative path
         * of "film.mp4" in "Download/Phim4K/" answer row 5, and any other lookup gets an empty
         * cursor. Each row has one value, so the projection must have one column.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (args == null) {
                cursor.addRow(new Object[]{42L});
            } else if (List.of(args).equals(List.of("film.mp4", "Download/Phim4K/"))) {
                cursor.addRow(new Object[]{5L});
            }
            return cursor;
        }

        /**
         * Only FILM reports one deleted row; every other URI reports zero.
         */
        public int delete(Uri uri, String selection, String[] args) { return uri.toString().equals(FILM) ? 1 : 0; }
        /**
         * Throws so that any call made through this provider fails loudly.
         */
        public Bundle call(String method, String arg, Bundle extras) { throw new UnsupportedOperationException(method); }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A tree whose root, Movies, holds other.mp4 and film.mp4; like a documents provider it ignores the
     * selection and deletes only through DocumentsContract.
     */
    public static class Docs extends Media {
        /**
         * Each row holds the document id, the display name and the size.
         */
        static final Object[][] ROWS = {{"root", "Movies", 0L}, {"a", "other.mp4", 1L}, {"b", "film.mp4", 42L}};

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A children URI lists every row except the parent, while a document URI lists only
            // that document: children of "root" gives "a" and "b".
            boolean children = uri.getPath().endsWith("/children");
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (children ? !row[0].equals(id) : row[0].equals(id)) {
                    cursor.newRow().add("document_id", row[0]).add("_display_name", row[1]).add("_size", row[2]);
                }
            }
            return cursor;
        }

        /**
         * Throws, so deleting a tree document passes only if the app goes through
         * DocumentsContract, which reaches the provider via call below and returns null there
         * without throwing.
         */
        public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
        public Bundle call(String method, String arg, Bundle extras) { return null; }
    }

    static void registerProviders() {
        // The authorities "media" and "docs" match the hosts of FILM and TREE.
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    PackageManager getPackageManager() {
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    }

    /**
     * Asserts exactly one answer, so a handler that answers twice or never fails here.
     */
    Object call(String channel, String method, Object arguments) throws Exception {
        Answers answers = new Answers();
        activity.messenger.send(channel, new MethodCall(arguments, method), answers);
        activity.ioExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    Object update(String sessionId) throws Exception {
        // Copied into a HashMap because Map.of rejects null values, and update(null) must send a
        // null sessionId.
        Map<String, Object> arguments = new HashMap<>(Map.of("autoEnter", true, "playing", true, "viewReady", true));
        arguments.put("sessionId", sessionId);
        return call(PIP, "update", arguments);
    }

    @Test
    public void launchedActivityDrivesPictureInPictureThroughItsChannel() throws Exception {
        // Starting and resuming sent two inline state events while the app was in the foreground
        // and had no session.
        assertEquals(List.of("state {state=inline, foreground=true, sessionId=null}",
                "state {state=inline, foreground=true, sessionId=null}"), events);
        assertEquals("notImplemented", call(PIP, "resize", null));
        assertNull(update("s1"));
        // A session id from update registers the window's action receiver.
        assertTrue(activity.pipChannelHandler.stateReceiver != null);
        assertEquals(true, call(PIP, "enter", Map.of("sessionId", "s1")));
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void enterAnswersFalseForAnotherSessionOrWithoutSupport() throws Exception {
        // Before any update the handler has no session, so enter answers false.
        assertEquals(false, call(PIP, "enter", Map.of("sessionId", "s1")));
        update("s1");
        assertEquals(false, call(PIP, "enter", Map.of("sessionId", "s2")));
        // After the feature is switched off, onUserLeaveHint still leaves the window out of the
        // mode and enter answers false.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        activity.onUserLeaveHint();
        assertEquals(false, call(PIP, "enter", Map.of("sessionId", "s1")));
        assertTrue(!activity.isInPictureInPictureMode());
    }

    @Test
    public void lifecycleSendsStateEvents() throws Exception {
        update("s1");
        events.clear();
        // Expected order: stopping reports foreground false, the mode change reports active, and
        // starting again reports inline and foreground true.
        controller.pause().stop();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        controller.start();
        assertEquals(List.of("state {state=inline, foreground=false, sessionId=s1}",
                "state {state=active, foreground=true, sessionId=s1}",
                "state {state=inline, foreground=true, sessionId=s1}"), events);
    }

    @Test
    public void windowActionReachesDartSideUntilTheSessionEnds() throws Exception {
        // Built like the window's own button intent: explicit to this package and carrying
        // "pause".
        Intent pause = new Intent(StateReceiver.ACTION).setPackage(activity.getPackageName())
                .putExtra(StateReceiver.EXTRA_ACTION, "pause");
        update("s1");
        events.clear();
        activity.sendBroadcast(pause);
        // Idling delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("action {state=inline, foreground=true, sessionId=s1, action=pause}"), events);
        // Ending the session unregisters the receiver, so the second broadcast adds nothing and
        // events keeps its single entry.
        update(null);
        assertNull(activity.pipChannelHandler.stateReceiver);
        activity.sendBroadcast(pause);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    @Test
    public void destroyLeavesThePipChannelWithoutHandler() {
        // After destroy the messenger finds no handler on the pip channel and answers
        // notImplemented, and the activity's handler field is cleared.
        controller.pause().stop().destroy();
        Answers answers = new Answers();
        activity.messenger.send(PIP, new MethodCall(null, "enter"), answers);
        assertEquals(List.of("notImplemented"), answers);
        assertNull(activity.pipChannelHandler);
    }

    /**
     * Sends pickFolder, feeds the picker's result back with tree as its data and flags as its
     * grants, and returns the first answer without idling any looper.
     */
    Object pick(String tree, int resultCode, int flags) {
        Answers answers = new Answers();
        activity.messenger.send(STORAGE, new MethodCall(null, "pickFolder"), answers);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode,
                new Intent().setData(Uri.parse(tree)).addFlags(flags));
        return answers.get(0);
    }

    @Test
    public void pickFolderStartsThePickerAtTheGivenOrDefaultFolder() {
        // A tree argument becomes the picker's initial URI, and a blank one falls back to
        // DOWNLOADS.
        activity.messenger.send(STORAGE, new MethodCall(TREE, "pickFolder"), new Answers());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7012, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        assertEquals(Uri.parse(TREE), started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        activity.messenger.send(STORAGE, new MethodCall(" ", "pickFolder"), new Answers());
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse(DOWNLOADS), started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    }

    @Test
    public void pickerAnswersTokenAndLabelOrNullOrPermissionDenied() {
        registerProviders();
        int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // A result with read and write grants answers the token with a label, which for TREE is
        // the root's display name from Docs. A cancelled pick answers null, and a read-only grant
        // answers the permission_denied error.
        assertEquals(Map.of("token", TREE, "label", "Movies"), pick(TREE, Activity.RESULT_OK, readWrite));
        assertEquals(Map.of("token", DOWNLOADS, "label", "Phim4K"), pick(DOWNLOADS, Activity.RESULT_OK, readWrite));
        assertNull(pick(TREE, Activity.RESULT_CANCELED, readWrite));
        assertEquals("permission_denied: The selected folder is not writable.",
                pick(TREE, Activity.RESULT_OK, Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Test
    public void deleteFileAnswersWhetherARowOrDocumentWasDeleted() throws Exception {
        registerProviders();
        // A MediaStore row is deleted through Media.delete and a tree document through
        // DocumentsContract. Row 6 deletes zero rows and answers false.
        assertEquals(true, call(STORAGE, "deleteFile", FILM));
        assertEquals(true, call(STORAGE, "deleteFile", TREE + "/document/b"));
        assertEquals(false, call(STORAGE, "deleteFile", "content://media/external/downloads/6"));
    }

    @Test
    public void findFileAnswersUriAndSizeOrNull() throws Exception {
        registerProviders();
        // A relativePath lookup goes to Media and finds row 5 with size 42, while a token lookup
        // lists the tree's children and matches "film.mp4" to document "b". A non-tree token
        // answers an error coded find_failed.
        Map<String, Object> found = Map.of("uri", FILM, "size", 42L);
        assertEquals(found, call(STORAGE, "findFile", Map.of("name", "film.mp4", "relativePath", "Download/Phim4K/")));
        assertNull(call(STORAGE, "findFile", Map.of("name", "gone.mp4", "relativePath", "Download/Phim4K/")));
        found = Map.of("uri", TREE + "/document/b", "size", 42L);
        assertEquals(found, call(STORAGE, "findFile", Map.of("name", "film.mp4", "token", TREE)));
        assertNull(call(STORAGE, "findFile", Map.of("name", "gone.mp4", "token", TREE)));
        Object notATree = call(STORAGE, "findFile", Map.of("name", "film.mp4", "token", FILM));
        assertTrue(notATree.toString().startsWith("find_failed"));
    }

    @Test
    public void openFileStartsAViewerOrAnswersNoApp() throws Exception {
        Map<String, Object> film = Map.of("uri", FILM, "mimeType", "video/mp4");
        assertEquals("no_app: No app can open this file", call(EXTERNAL, "openFile", film));
        ComponentName player = new ComponentName("player", "player.View");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(getPackageManager()).addIntentFilterForActivity(player, filter);
        assertEquals(true, call(EXTERNAL, "openFile", film));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(FILM), started.getData());
        assertEquals("video/mp4", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
