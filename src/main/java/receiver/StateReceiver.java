/*
 * Receives the broadcast sent by the picture-in-picture window's play or pause button and forwards
 * it to Dart as an "action" event through the handler that registered it. Each event says whether
 * the activity is in picture-in-picture mode when the broadcast arrives.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import pip.PipChannelHandler;

/** Takes the play or pause action of the picture-in-picture window and hands it to the Dart side. */
public final class StateReceiver extends BroadcastReceiver {
    /**
     * Must match both the intent built for the window's action and the filter that the handler
     * registers.
     */
    public static final String ACTION = "com.xyz.phim4k.PIP_CONTROL";
    public static final String EXTRA_ACTION = "action";

    private final PipChannelHandler handler;

    public StateReceiver(PipChannelHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action extra is passed through as given, so a broadcast without it sends a null
        // action.
        handler.sendEvent(
                "action",
                handler.activity.isInPictureInPictureMode() ? "active" : "inline",
                handler.inForeground,
                MapsKt.mapOf(new Pair<>("action", intent.getStringExtra(EXTRA_ACTION)))
        );
    }
}
