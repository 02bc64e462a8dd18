/*
 * Bridges picture-in-picture between the Dart player and the activity over one method channel. An
 * "update" call stores the session id and the auto-enter, playing and view-ready flags. It
 * registers or unregisters a StateReceiver as a session starts or ends, then pushes new window
 * params. An "enter" call asks the activity to enter the mode only for the session last set.
 * buildParams turns the stored fields into the window's single play-or-pause action and its
 * auto-enter flag. sendEvent is the path back to Dart, which StateReceiver uses together with the
 * public fields.
 */
package pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Collections;
import java.util.Map;

import channel.MethodCallHandler;
import channel.MethodChannel;
import channel.Messenger;
import invocation.MethodCall;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import receiver.StateReceiver;
import reply.MethodResult;

/**
 * Picture-in-picture for the Dart player on channel com.xyz.phim4k/pip: takes the session's state,
 * enters the mode, and sends state and play/pause events back.
 */
public final class PipChannelHandler implements MethodCallHandler {
    public final Activity activity;
    public final MethodChannel methodChannel;
    /**
     * Non-null exactly while update has a session id, so at most one receiver is registered at a
     * time.
     */
    public StateReceiver stateReceiver;
    /**
     * Null means no session: the window gets no actions, auto-enter is off and enter answers
     * false.
     */
    public String sessionId;
    public boolean inForeground;
    /**
     * Computed once in the constructor and not rechecked afterwards.
     */
    public boolean pipSupported;
    public boolean autoEnterSupported;
    /**
     * The three flags are true only for Boolean.TRUE, so a missing or non-boolean argument counts
     * as false.
     */
    public boolean autoEnterEnabled;
    public boolean playbackActive;
    public boolean viewReady;

    public PipChannelHandler(Activity activity, Messenger messenger) {
        this.activity = activity;
        // Both hold or nothing here is used: the platform must be Android 8 or later for
        // PictureInPictureParams, and the device must report the feature.
        pipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        autoEnterSupported = pipSupported;
        // Making this the handler routes every Dart call on the channel to onMethodCall, and the
        // same channel carries events back through invokeMethod.
        methodChannel = new MethodChannel(messenger, "com.xyz.phim4k/pip");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Any other method, such as "resize", answers notImplemented.
        switch (call.method) {
            case "update":
                update(call);
                // Answers null once the state is stored and the params are pushed.
                result.success(null);
                break;
            case "enter":
                // The short-circuit keeps the window untouched unless support and the session
                // match both pass: with "s1" set, enter for "s2" answers false at once, and for
                // "s1" the answer is enterPictureInPictureMode's own result.
                result.success(pipSupported
                        && sessionId != null
                        && sessionId.equals(call.argument("sessionId"))
                        && activity.enterPictureInPictureMode(buildParams()));
                break;
            default:
                result.notImplemented();
        }
    }

    private void update(MethodCall call) {
        // Non-map arguments or a missing key give null here, which ends the session.
        sessionId = call.argument("sessionId");
        autoEnterEnabled = Boolean.TRUE.equals(call.argument("autoEnter"));
        playbackActive = Boolean.TRUE.equals(call.argument("playing"));
        viewReady = Boolean.TRUE.equals(call.argument("viewReady"));
        // A change from one id to another keeps the registered receiver, since each event reads
        // sessionId from this handler when it is sent.
        if (sessionId == null && stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        } else if (sessionId != null && stateReceiver == null) {
            stateReceiver = new StateReceiver(this);
            IntentFilter filter = new IntentFilter(StateReceiver.ACTION);
            // From Android 13 a runtime receiver must say whether it is exported; not exporting it
            // limits it to broadcasts from this app, matching the package-scoped intent in
            // buildParams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(stateReceiver, filter);
            }
        }
        // Pushed on every update so the window's icon and auto-enter follow the latest playing
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.setPictureInPictureParams(buildParams());
        }
    }

    /** The window's play or pause action while a session is set, and auto-enter from Android 12. */
    private PictureInPictureParams buildParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        if (sessionId == null) {
            // An empty list clears a play or pause button left over from an earlier session.
            builder.setActions(Collections.emptyList());
        } else {
            // The button offers the opposite of the current state: while playing it sends "pause".
            String action = playbackActive ? "pause" : "play";
            // setPackage restricts delivery to this app, so the StateReceiver that update
            // registered gets it.
            Intent intent = new Intent(StateReceiver.ACTION)
                    .setPackage(activity.getPackageName())
                    .putExtra(StateReceiver.EXTRA_ACTION, action);
            // The same request code and action reuse one PendingIntent, and FLAG_UPDATE_CURRENT
            // replaces its extra so a tap sends the latest action.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Icon icon = Icon.createWithResource(activity, playbackActive
                    ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
            builder.setActions(Collections.singletonList(
                    new RemoteAction(icon, action, action, pendingIntent)));
        }
        // Auto-enter exists only from Android 12, and all four conditions must hold: autoEnter
        // true while paused turns it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(
                    sessionId != null && autoEnterEnabled && playbackActive && viewReady);
        }
        return builder.build();
    }

    /** Sends {state, foreground, sessionId} and the extra entries to the Dart side as method type. */
    public void sendEvent(String type, String state, boolean inForeground, Map<?, ?> extra) {
        // A mutable map so that the extra entries can be added below; sessionId may be null.
        Map<Object, Object> event = MapsKt.mutableMapOf(
                new Pair<>("state", state),
                new Pair<>("foreground", inForeground),
                new Pair<>("sessionId", sessionId)
        );
        // Extra entries go in last, so one whose key is state, foreground or sessionId overwrites
        // that value.
        if (extra != null) {
            event.putAll(extra);
        }
        // The shown MethodChannel drops the event when the Dart side has no listener on the
        // channel.
        methodChannel.invokeMethod(type, event);
    }
}
