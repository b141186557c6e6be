/*
 * Drives the text input channel handler with method calls and checks their effect on a real
 * TextInputPlugin: keyboard visibility, client setup, the editing state, the editable rectangle,
 * autofill, private commands and spell check. Each test gets a fresh focused view, plugin and
 * handler from setUp, and call() turns the handler's answer into one recorded reply string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.editing.TextInputPlugin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    /**
     * Holds replies not yet returned by call, oldest first.
     */
    private final List<String> replies = new ArrayList<>();
    private TextInputPlugin plugin;
    private TextInputChannelHandler handler;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setFocusable(true);
        activity.setContentView(view);
        plugin = new TextInputPlugin(view);
        // The handler reaches the plugin through a MethodCall whose arguments are the
        // TextInputHandler; the channel name is carried alongside.
        handler = new TextInputChannelHandler(1, new MethodCall("flutter/textinput", new TextInputHandler(plugin)));
    }

    /**
     * Records "success", the error code or "notImplemented", then returns the oldest reply, or
     * null when the handler answered nothing.
     */
    private String call(String method, Object arguments) {
        handler.onMethodCall(new MethodCall(method, arguments), new MethodResult(null) {
            public void success(Object value) {
                replies.add("success");
            }

            public void error(String code, String message, Object details) {
                replies.add(code);
            }

            public void notImplemented() {
                replies.add("notImplemented");
            }
        });
        return replies.isEmpty() ? null : replies.remove(0);
    }

    private boolean keyboardShown() {
        // Reads keyboard visibility from Robolectric's shadow InputMethodManager.
        return shadowOf(plugin.view.getContext().getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void showAndHideTheKeyboard() throws Exception {
        call("TextInput.show", null);
        assertTrue(keyboardShown());
        call("TextInput.hide", null);
        assertFalse(keyboardShown());
        call("TextInput.show", null);
        // With a target of type 4 hide still answers success but leaves the keyboard up.
        plugin.inputTarget = new InputTarget(4, 1);
        assertEquals("success", call("TextInput.hide", null));
        assertTrue(keyboardShown());
        // A client of input type none keeps show from raising the keyboard.
        call("TextInput.setClient", new JSONArray("[2, {\"inputType\": {\"name\": \"TextInputType.none\"}}]"));
        call("TextInput.show", null);
        assertFalse(keyboardShown());
    }

    @Test
    public void setClientParsesTheConfiguration() throws Exception {
        // The email address type gives target type 1 with id 5 and input type 7, and the
        // configuration is stored under the hash code of its autofill identifier.
        assertEquals("success", call("TextInput.setClient", new JSONArray(
                "[5, {\"inputType\": {\"name\": \"TextInputType.emailAddress\"}, \"autofill\": {\"uniqueIdentifier\": \"mail\"}}]")));
        assertEquals(1, plugin.inputTarget.type);
        assertEquals(5, plugin.inputTarget.id);
        assertEquals(7, plugin.configuration.inputType.type);
        assertEquals(plugin.configuration, plugin.autofillConfigurations.get("mail".hashCode()));
        // An unknown input type name and a missing inputType both answer "error".
        assertEquals("error", call("TextInput.setClient", new JSONArray("[5, {\"inputType\": {\"name\": \"bogus\"}}]")));
        assertEquals("error", call("TextInput.setClient", new JSONArray("[5, {}]")));
    }

    @Test
    public void platformViewClientsAndClearClient() throws Exception {
        // usesVirtualDisplay true gives target type 3, which clearClient keeps; without the flag
        // the type is 4, which clearClient resets to type 1, id 0 and no configuration.
        call("TextInput.setPlatformViewClient", new JSONObject("{\"platformViewId\": 7, \"usesVirtualDisplay\": true}"));
        assertEquals(3, plugin.inputTarget.type);
        assertEquals(7, plugin.inputTarget.id);
        call("TextInput.clearClient", null);
        assertEquals(3, plugin.inputTarget.type);
        call("TextInput.setPlatformViewClient", new JSONObject("{\"platformViewId\": 8}"));
        assertEquals(4, plugin.inputTarget.type);
        assertEquals("success", call("TextInput.clearClient", null));
        assertEquals(1, plugin.inputTarget.type);
        assertEquals(0, plugin.inputTarget.id);
        assertNull(plugin.configuration);
        // A missing platformViewId answers "error".
        assertEquals("error", call("TextInput.setPlatformViewClient", new JSONObject("{}")));
    }

    @Test
    public void editingStateAndEditableRectangle() throws Exception {
        call("TextInput.setEditingState", new JSONObject("{\"text\": \"hi\", \"selectionBase\": 1, \"selectionExtent\": 2}"));
        assertEquals("hi", plugin.editable.state.text);
        // Text without selection fields answers "error".
        assertEquals("error", call("TextInput.setEditingState", new JSONObject("{\"text\": \"hi\"}")));
        // The transform is a column-major 4x4 with translation 10, 20, so the rectangle is (10,
        // 20) to (10 + 100, 20 + 40).
        call("TextInput.setEditableSizeAndTransform", new JSONObject(
                "{\"width\": 100, \"height\": 40, \"transform\": [1,0,0,0, 0,1,0,0, 0,0,1,0, 10,20,0,1]}"));
        assertEquals(new Rect(10, 20, 110, 60), plugin.lastClientRect);
        // A transform of only 4 values answers "error".
        assertEquals("error", call("TextInput.setEditableSizeAndTransform", new JSONObject(
                "{\"width\": 100, \"height\": 40, \"transform\": [1,0,0,0]}")));
    }

    @Test
    public void autofillCalls() throws Exception {
        assertEquals("success", call("TextInput.finishAutofillContext", true));
        assertEquals("success", call("TextInput.finishAutofillContext", false));
        call("TextInput.setClient", new JSONArray(
                "[5, {\"inputType\": {\"name\": \"TextInputType.text\"}, \"autofill\": {\"uniqueIdentifier\": \"name\"}}]"));
        // requestAutofill leaves the stored client rectangle as it was.
        plugin.lastClientRect = new Rect(10, 20, 110, 60);
        assertEquals("success", call("TextInput.requestAutofill", null));
        assertEquals(new Rect(10, 20, 110, 60), plugin.lastClientRect);
    }

    @Test
    public void privateCommandSendsDataOnlyWhenNotEmpty() throws Exception {
        List<Bundle> bundles = new ArrayList<>();
        // Collects the bundle the plugin sends with each private command.
        shadowOf(plugin.inputMethodManager).setAppPrivateCommandListener((view, action, data) -> bundles.add(data));
        // Empty data sends no bundle (null); non-empty data goes under the "data" key; missing
        // data answers "error".
        call("TextInput.sendAppPrivateCommand", new JSONObject("{\"action\": \"a\", \"data\": \"\"}"));
        call("TextInput.sendAppPrivateCommand", new JSONObject("{\"action\": \"a\", \"data\": \"x\"}"));
        assertNull(bundles.get(0));
        assertEquals("x", bundles.get(1).getString("data"));
        assertEquals("error", call("TextInput.sendAppPrivateCommand", new JSONObject("{\"action\": \"a\"}")));
    }

    @Test
    public void callsWithoutTextInputTarget() {
        // Without a target the show call gets no reply at all, while the other constructor answers
        // notImplemented.
        handler = new TextInputChannelHandler(1, new MethodCall("flutter/textinput", null));
        assertNull(call("TextInput.show", null));
        handler = new TextInputChannelHandler(new WindowLayoutRegistry(null, new ConsumerBridge()));
        assertEquals("notImplemented", call("TextInput.show", null));
    }

    @Test
    public void spellCheckGoesThroughItsChannel() {
        // Before a spell checker is set the call gets no reply even after idling; once set, the
        // reply decodes to the checker's result, locale "en" and length 4 for "helo".
        FlutterEngine engine = new FlutterEngine();
        TextInputChannelHandler owner = new TextInputChannelHandler(engine);
        ByteBuffer message = BinaryCallCodec.INSTANCE.encodeMethodCall(
                new CallRequest("SpellCheck.initiateSpellCheck", List.of("en", "helo")));
        List<Object> answers = new ArrayList<>();
        engine.sendFromDart("flutter/spellcheck", message, reply -> answers.add(BinaryCallCodec.INSTANCE.decodeEnvelope(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        owner.state = (SpellChecker) (locale, text, result) -> result.success(List.of(locale, text.length()));
        engine.sendFromDart("flutter/spellcheck", message, reply -> answers.add(BinaryCallCodec.INSTANCE.decodeEnvelope(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(List.of("en", 4)), answers);
    }
}
