/*
 * Bridges Dart method channels to Android storage, external players and picture-in-picture state.
 * The download-storage channel lets the user pick a writable folder tree and keep access to it,
 * finds a file by name in MediaStore Downloads or in that tree, and deletes files by Uri. The
 * external-player channel hands a Uri to another app. The lifecycle hooks forward foreground and
 * picture-in-picture changes to a PipChannelHandler. A folder pick is asynchronous: the channel
 * result is parked in pendingFolderResult until onActivityResult answers it, while find and delete
 * run on ioExecutor and post their answers back through mainHandler.
 */
package com.xyz.phim4k;

import reply.MethodResult;

import invocation.MethodCall;

import kotlin.io.CloseableKt;
import kotlin.ResultKt;

import receiver.StateReceiver;

import kotlin.Result.Failure;
import kotlin.Pair;

import kotlin.collections.MapsKt;

import android.app.Activity;
import android.app.PictureInPictureUiState;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pip.NoopResult;
import pip.PipChannelHandler;

import kotlin.text.StringsKt;

import activity.BaseActivity;

import channel.Messenger;
import channel.MethodChannel;

public final class MainActivity extends BaseActivity {
    /**
     * Compared against masked intent flags to test that a grant bit is absent.
     */
    public static final int NO_FLAG = 0;

    public final String externalPlayerChannelName = "com.xyz.phim4k/external_player";
    public final String downloadStorageChannelName = "com.xyz.phim4k/download_storage";
    /**
     * Set in configureChannels and cleared in onDestroy; every lifecycle hook null-checks it, so
     * hooks that run before configuration or after destruction do nothing.
     */
    public PipChannelHandler pipChannelHandler;
    /**
     * Only one pending pick is held; a newer pickFolder call replaces the stored result before
     * onActivityResult reads it.
     */
    public MethodResult pendingFolderResult;
    /**
     * Lets onActivityResult tell folder-picker results apart from results that belong to the base
     * class.
     */
    public final int folderPickerRequestCode = 7012;
    /**
     * One thread, so find and delete calls run one at a time in arrival order; it is shut down in
     * onDestroy.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so onMainThread can deliver answers from ioExecutor tasks on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Sets up the channels that the Dart side calls, as the engine starts. */
    @Override
    public final void configureChannels(Messenger messenger) {
        // Created here so the lifecycle hooks below have a handler to forward state to.
        this.pipChannelHandler = new PipChannelHandler(this, messenger);
        // pickFolder is answered later from onActivityResult; deleteFile and findFile query the
        // content resolver, so they run on ioExecutor and answer through the onMainThread wrapper.
        new MethodChannel(messenger, downloadStorageChannelName).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "pickFolder":
                    // Stored before launching the picker so onActivityResult can find the caller
                    // to answer.
                    this.pendingFolderResult = result;
                    // A String argument becomes the picker's initial location; any other argument
                    // gives null, which falls back to the default Downloads tree.
                    startActivityForResult(
                            buildFolderPickerIntent(call.arguments instanceof String ? (String) call.arguments : null),
                            folderPickerRequestCode
                    );
                    break;
                case "deleteFile":
                    ioExecutor.execute(() -> deleteFile(call, onMainThread(result)));
                    break;
                case "findFile":
                    ioExecutor.execute(() -> findFile(call, onMainThread(result)));
                    break;
                default:
                    result.notImplemented();
            }
        });
        // Expects "uri" and "mimeType" arguments and answers true once a viewer activity has been
        // started.
        new MethodChannel(messenger, externalPlayerChannelName).setMethodCallHandler((call, result) -> {
            if (!"openFile".equals(call.method)) {
                result.notImplemented();
                return;
            }
            try {
                // A null or unusable "uri" makes Uri.parse or openFile throw; like the no-handler
                // case, this is reported as no_app.
                openFile(Uri.parse(call.argument("uri")), call.argument("mimeType"));
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.error("no_app", e.getMessage(), null);
            }
        });
    }

    /** A result whose answers are posted to the main thread through mainHandler. */
    private MethodResult onMainThread(MethodResult result) {
        // Each answer is posted rather than called directly, so Dart always receives it on the
        // main thread after the current main-thread message finishes.
        return new MethodResult() {
            @Override
            public void success(Object value) {
                mainHandler.post(() -> result.success(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                mainHandler.post(() -> result.error(code, message, details));
            }

            @Override
            public void notImplemented() {
                mainHandler.post(result::notImplemented);
            }
        };
    }

    /**
     * Finds {name, relativePath} in MediaStore Downloads, or {name, token} under the root of a tree
     * that pickFolder gave, and answers {uri, size} or null.
     */
    public final void findFile(MethodCall call, MethodResult result) {
        try {
            String name = call.argument("name");
            String token = call.argument("token");
            Uri uri;
            // A token selects the picked tree, and only direct children of its root document are
            // searched; without one, MediaStore Downloads is queried by name and relative path.
            if (token != null) {
                Uri treeUri = Uri.parse(token);
                uri = findDocumentUri(treeUri, DocumentsContract.getTreeDocumentId(treeUri), name);
            } else {
                uri = findDownloadUri(name, call.argument("relativePath"));
            }
            result.success(uri == null ? null : MapsKt.mapOf(
                    new Pair<>("uri", uri.toString()),
                    new Pair<>("size", getFileSize(uri))
            ));
        } catch (Exception e) {
            // Errors thrown here, such as a token that getTreeDocumentId rejects, reach Dart as
            // find_failed.
            result.error("find_failed", e.getMessage(), null);
        }
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT_TREE intent that asks for read and write grants; an initial
     * location is set only on API 26 and later, where EXTRA_INITIAL_URI exists.
     */
    public static Intent buildFolderPickerIntent(String initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Blank input counts as absent, so "  " behaves like null and falls back to the
            // default tree.
            Uri initialUriValue = initialUri != null && !StringsKt.isBlank(initialUri)
                    ? Uri.parse(initialUri)
                    : null;
            if (initialUriValue == null) {
                // Default to the app's folder inside the public Downloads directory
                Object defaultUri;
                try {
                    // The default document id is "primary:Download/Phim4K", a tree on primary
                    // external storage.
                    defaultUri = DocumentsContract.buildTreeDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:"
                                    + Environment.DIRECTORY_DOWNLOADS
                                    + "/Phim4K"
                    );
                } catch (Throwable th) {
                    // A failure to build the default Uri becomes a Failure, which is mapped to
                    // null so the extra is simply left off.
                    defaultUri = ResultKt.createFailure(th);
                }
                if ((defaultUri instanceof Failure)) {
                    defaultUri = null;
                }
                initialUriValue = (Uri) defaultUri;
            }
            if (initialUriValue != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUriValue);
            }
        }
        return intent;
    }

    public final void deleteFile(MethodCall call, MethodResult result) {
        // The call argument is the Uri string itself; null or blank is treated as nothing to
        // delete and answers true.
        String uriString = call.arguments instanceof String ? (String) call.arguments : null;
        if (uriString == null || StringsKt.isBlank(uriString)) {
            result.success(Boolean.TRUE);
            return;
        }
        Object deleted;
        try {
            Uri uri = Uri.parse(uriString);
            // The content resolver delete is tried first; only when it removes no rows, or is refused
            // as a documents provider refuses it, is the Uri treated as a document and deleted through
            // DocumentsContract. Any other exception from either path yields false.
            boolean rowsDeleted;
            try {
                // A MediaStore Uri usually removes one row here, e.g. 1 > 0 gives true and the
                // document path is skipped.
                rowsDeleted = getContentResolver().delete(uri, null, null) > 0;
            } catch (UnsupportedOperationException unsupported) {
                rowsDeleted = false;
            }
            // Short-circuits, so deleteDocument runs only when the resolver removed nothing or
            // refused the delete.
            deleted = rowsDeleted || DocumentsContract.deleteDocument(getContentResolver(), uri);
        } catch (Throwable th) {
            // Any failure is wrapped and later mapped to false, so Dart gets a boolean instead of
            // an error.
            deleted = ResultKt.createFailure(th);
        }
        if ((deleted instanceof Failure)) {
            deleted = null;
        }
        result.success(deleted != null ? deleted : Boolean.FALSE);
    }

    /**
     * Returns the OpenableColumns.SIZE of the Uri; a null cursor, an empty cursor or any thrown
     * error gives 0.
     */
    public final long getFileSize(Uri uri) {
        Object size;
        try {
            Cursor cursor = getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.SIZE},
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                size = 0L;
            } else {
                long value;
                try {
                    value = !cursor.moveToFirst()
                            ? 0L
                            : cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                } catch (Throwable th) {
                    // closeFinally closes the cursor while keeping the original error, which is
                    // rethrown to the outer catch and becomes a Failure.
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
                size = value;
            }
        } catch (Throwable th) {
            size = ResultKt.createFailure(th);
        }
        if ((size instanceof Failure)) {
            size = null;
        }
        return ((Number) (size != null ? size : 0L)).longValue();
    }

    /**
     * MediaStore.Downloads exists only from Android 10 (Q), so older devices always get null.
     */
    public final Uri findDownloadUri(String name, String relativePath) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        ContentResolver resolver = getContentResolver();
        // Name and relative path are compared as exact strings; MediaStore keeps relative paths
        // with a trailing slash, such as "Download/Phim4K/".
        Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID},
                "_display_name = ? AND relative_path = ?",
                new String[]{name, relativePath},
                null
        );
        if (cursor == null) return null;
        Uri downloadUri;
        try {
            downloadUri = cursor.moveToFirst()
                    ? ContentUris.withAppendedId(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)))
                    : null;
        } catch (Throwable th) {
            // Unlike the other lookups, errors here propagate to findFile, which reports them as
            // find_failed.
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        return downloadUri;
    }

    /**
     * Returns the first child of the given parent document whose display name matches, or null
     * when none matches or the query fails. A documents provider ignores the selection, so each
     * child's display name is compared here.
     */
    public final Uri findDocumentUri(Uri treeUri, String parentDocumentId, String name) {
        Object documentUri;
        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    parentDocumentId
            );
            Cursor cursor = getContentResolver().query(
                    childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME
                    },
                    "_display_name = ?",
                    new String[]{name},
                    null
            );
            if (cursor == null) {
                documentUri = null;
            } else {
                try {
                    documentUri = null;
                    // Walks rows from before the first one and stops at the first exact name
                    // match; the selection is only a hint to the provider.
                    while (documentUri == null && cursor.moveToNext()) {
                        if (name.equals(cursor.getString(cursor.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME)))) {
                            String documentId = cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            DocumentsContract.Document.COLUMN_DOCUMENT_ID
                                    )
                            );
                            // Built against treeUri so the persisted tree grant covers access to
                            // the child.
                            documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                        }
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
            }
        } catch (Throwable th) {
            // Any failure is mapped to null, so findFile answers null rather than find_failed for
            // errors inside the tree query.
            documentUri = ResultKt.createFailure(th);
        }
        if ((documentUri instanceof Failure)) {
            documentUri = null;
        }
        return (Uri) documentUri;
    }

    /**
     * Opens the Uri in another app; a read grant is attached so the viewer can read content it
     * could not open on its own.
     */
    public final void openFile(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checks for a handler first so the absence of one surfaces as an IllegalStateException
        // with a clear message, which the channel reports as no_app.
        if (intent.resolveActivity(getPackageManager()) == null) {
            throw new IllegalStateException("No app can open this file");
        }
        startActivity(intent);
    }

    /**
     * Reads the display name of the tree's root document; null when the cursor is null or empty or
     * anything throws, and onActivityResult then derives a label itself.
     */
    public final String getTreeDisplayName(Uri treeUri) {
        Object displayName;
        try {
            String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri,
                    rootDocumentId
            );
            Cursor cursor = getContentResolver().query(
                    rootUri,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                displayName = null;
            } else {
                try {
                    if (!cursor.moveToFirst()) {
                        displayName = null;
                    } else {
                        displayName = cursor.getString(
                                cursor.getColumnIndexOrThrow(
                                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                                )
                        );
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
            }
        } catch (Throwable th) {
            displayName = ResultKt.createFailure(th);
        }
        if ((displayName instanceof Failure)) {
            displayName = null;
        }
        return (String) displayName;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are passed to the base class untouched.
        if (requestCode != this.folderPickerRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        MethodResult pendingResult = this.pendingFolderResult;
        // Cleared before answering so the same result cannot be answered twice.
        this.pendingFolderResult = null;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled picker or missing data answers null rather than an error.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            if (pendingResult != null) {
                pendingResult.success(null);
            }
            return;
        }
        int flags = data.getFlags();
        // Keeps only the read and write bits, the modes takePersistableUriPermission takes; e.g.
        // flags 0xC3 give accessFlags 3.
        int accessFlags = flags
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A tree granted without write access is rejected, e.g. flags with only the read bit (1)
        // answer permission_denied.
        if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == NO_FLAG) {
            if (pendingResult != null) {
                pendingResult.error(
                        "permission_denied",
                        "The selected folder is not writable.",
                        null
                );
            }
            return;
        }
        try {
            // Persisting the grant lets the returned token keep working for later findFile calls
            // after a restart; if this throws, the caller gets permission_denied with the
            // exception message.
            getContentResolver().takePersistableUriPermission(uri, accessFlags);
            if (pendingResult != null) {
                // The token is the tree Uri string, which findFile parses back with Uri.parse.
                Pair<String, String> token = new Pair<>("token", uri.toString());
                String label = getTreeDisplayName(uri);
                if (label == null) {
                    // Fall back to the last path segment of the tree document id
                    Object treeDocumentId;
                    try {
                        treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                    } catch (Throwable th) {
                        treeDocumentId = ResultKt.createFailure(th);
                    }
                    String documentId = (String) (treeDocumentId instanceof Failure ? null : treeDocumentId);
                    if (documentId != null) {
                        // E.g. the id "primary:Download/Phim4K" gives path "Download/Phim4K" and
                        // label "Phim4K"; an id without ':' is used whole, and percent-escapes are
                        // decoded.
                        String path = StringsKt.substringAfter(documentId, ':', documentId);
                        label = Uri.decode(StringsKt.substringAfterLast(path, '/', path));
                    }
                    if (label == null || StringsKt.isBlank(label)) {
                        // Used when neither the provider nor the document id yields a non-blank
                        // name.
                        label = "Android storage";
                    }
                }
                pendingResult.success(
                        MapsKt.mapOf(
                                token,
                                new Pair<>("label", label)
                        )
                );
            }
        } catch (Exception e) {
            if (pendingResult != null) {
                pendingResult.error("permission_denied", e.getMessage(), null);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones, so their answers are not
        // delivered.
        this.ioExecutor.shutdownNow();
        PipChannelHandler channelHandler = this.pipChannelHandler;
        if (channelHandler != null) {
            StateReceiver receiver = channelHandler.stateReceiver;
            if (receiver != null) {
                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException, which is ignored here.
                    channelHandler.activity.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) {
                    // Receiver was not registered
                }
            }
            // Detaches the handler from its receiver, its method channel and its session before
            // the reference is dropped.
            channelHandler.stateReceiver = null;
            channelHandler.methodChannel.setMethodCallHandler(null);
            channelHandler.sessionId = null;
        }
        this.pipChannelHandler = null;
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        PipChannelHandler channelHandler = this.pipChannelHandler;
        if (channelHandler != null) {
            // onStart and onResume both report "active" or "inline" from the current mode, with
            // the foreground argument set to true.
            channelHandler.inForeground = true;
            channelHandler.sendEvent(
                    "state",
                    channelHandler.activity.isInPictureInPictureMode() ? "active" : "inline",
                    true,
                    null
            );
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        PipChannelHandler channelHandler = this.pipChannelHandler;
        if (channelHandler != null) {
            channelHandler.inForeground = true;
            channelHandler.sendEvent(
                    "state",
                    channelHandler.activity.isInPictureInPictureMode() ? "active" : "inline",
                    true,
                    null
            );
        }
    }

    @Override
    public final void onStop() {
        PipChannelHandler channelHandler = this.pipChannelHandler;
        if (channelHandler != null) {
            // Reports before super.onStop, with the foreground argument false, so Dart learns the
            // activity has left the foreground.
            channelHandler.inForeground = false;
            channelHandler.sendEvent(
                    "state",
                    channelHandler.activity.isInPictureInPictureMode() ? "active" : "inline",
                    false,
                    null
            );
        }
        super.onStop();
    }

    @Override
    public final void onUserLeaveHint() {
        PipChannelHandler channelHandler = this.pipChannelHandler;
        if (channelHandler != null) {
            int sdkInt = Build.VERSION.SDK_INT;
            // PiP needs API 26 and the system feature; autoEnterSupported is given the same value.
            boolean supported = sdkInt >= Build.VERSION_CODES.O
                    && channelHandler.activity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            channelHandler.pipSupported = supported;
            channelHandler.autoEnterSupported = supported;
            // Before Android 12 auto-enter has to be triggered manually when the user leaves
            if (Build.VERSION_CODES.O <= sdkInt && sdkInt < Build.VERSION_CODES.S
                    && channelHandler.pipSupported
                    && channelHandler.autoEnterSupported
                    && channelHandler.autoEnterEnabled
                    && channelHandler.playbackActive
                    && channelHandler.viewReady) {
                // Entering needs a session id; NoopResult discards the answer because no Dart call
                // is waiting for it.
                String sessionId = channelHandler.sessionId;
                if (sessionId != null) {
                    channelHandler.onMethodCall(
                            new MethodCall(MapsKt.mapOf(new Pair<>("sessionId", sessionId)), "enter"),
                            new NoopResult()
                    );
                }
            }
        }
        super.onUserLeaveHint();
    }

    @Override
    public final void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode,
            Configuration newConfig
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PipChannelHandler channelHandler = this.pipChannelHandler;
        if (channelHandler != null) {
            // Any PiP mode change marks the activity as in the foreground and reports the new
            // mode.
            channelHandler.inForeground = true;
            channelHandler.sendEvent(
                    "state",
                    isInPictureInPictureMode ? "active" : "inline",
                    true,
                    null
            );
        }
    }

    @Override
    public final void onPictureInPictureUiStateChanged(PictureInPictureUiState pipState) {
        super.onPictureInPictureUiStateChanged(pipState);
        PipChannelHandler channelHandler = this.pipChannelHandler;
        // "entering" is sent only while a session exists and the system reports a transition into
        // PiP.
        if (channelHandler != null
                && pipState.isTransitioningToPip()
                && channelHandler.sessionId != null) {
            channelHandler.sendEvent(
                    "state",
                    "entering",
                    true,
                    null
            );
        }
    }
}
