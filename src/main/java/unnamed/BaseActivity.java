/*
 * The Flutter activity: on create it takes the engine's messenger and hands it to
 * configureFlutterEngine, where a subclass registers its channels.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public abstract class BaseActivity extends Activity {
    public Messenger messenger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new FlutterEngine();
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(Messenger messenger) {
    }
}
