// Stand-in for the Flutter embedding's activity: it makes the engine's messenger in onCreate and hands
// it to configureChannels, where the app sets up its channels. The Dart UI and its renderer are not here.
package activity;

import android.app.Activity;
import android.os.Bundle;

import channel.Messenger;

public class BaseActivity extends Activity {
    public Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger();
        configureChannels(messenger);
    }

    public void configureChannels(Messenger messenger) {
    }
}
