/*
 * Decodes text-input and spell-check channel calls and applies them to the editing plugin and
 * Android's input services. kind picks the role. Kind 0 serves spell checking by reading a
 * SpellChecker from the state of its owning handler; every other kind treats state as a MethodCall
 * whose arguments hold the TextInputHandler, and answers notImplemented when state is no
 * MethodCall. The Messenger constructor wires the two together by registering a kind 0 child on
 * the flutter/spellcheck channel whose state points back at the new object. Both roles drop a call
 * with no reply while their target is null, and answer parse failures with an "error" result.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;

import io.flutter.plugin.editing.TextInputPlugin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextInputChannelHandler implements MethodCallHandler, ChannelCallback, PluginComponent {
    public final int kind;
    /**
     * Its meaning depends on kind: the owning handler for kind 0, a MethodCall for the default
     * branch, and whatever the chosen constructor stored otherwise.
     */
    public Object state;

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        switch (this.kind) {
            case 0: {
                TextInputChannelHandler handler = (TextInputChannelHandler) this.state;
                // With no SpellChecker on the owner, the call gets no reply at all, not even
                // notImplemented.
                if (handler.state == null) {
                    return;
                }
                String method = (String) call.method;
                Object arguments = call.arguments;
                if (method.equals("SpellCheck.initiateSpellCheck")) {
                    try {
                        // The arguments must be a list whose first two entries are Strings. Only
                        // IllegalStateException becomes an error reply; a cast or index failure
                        // propagates to the caller.
                        ArrayList list = (ArrayList) arguments;
                        String firstArgument = (String) list.get(0);
                        String secondArgument = (String) list.get(1);
                        ((SpellChecker) handler.state).initiateSpellCheck(firstArgument, secondArgument, result);
                        return;
                    } catch (IllegalStateException e) {
                        result.error("error", e.getMessage(), null);
                        return;
                    }
                }
                result.notImplemented();
                break;
            }
            default: {
                // A handler built around a PluginHandler holds no MethodCall and serves no method.
                if (!(this.state instanceof MethodCall)) {
                    result.notImplemented();
                    return;
                }
                MethodCall textInput = (MethodCall) this.state;
                // Every kind other than 0 lands here. With no TextInputHandler, the call is
                // dropped without a reply.
                if (textInput.arguments == null) {
                    return;
                }
                String method = (String) call.method;
                Object arguments = call.arguments;
                if (method.equals("TextInput.show")) {
                    TextInputPlugin plugin = ((TextInputHandler) textInput.arguments).plugin;
                    InputMethodManager inputMethodManager = plugin.inputMethodManager;
                    View view = plugin.view;
                    InputConfiguration configuration = plugin.configuration;
                    // When the configured input type's type is 11, autofill is told the view was
                    // exited and the keyboard is hidden instead of shown.
                    if (configuration != null && configuration.inputType.type == 11) {
                        plugin.notifyViewExited();
                        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    } else {
                        view.requestFocus();
                        inputMethodManager.showSoftInput(view, 0);
                    }
                    result.success(null);
                } else if (method.equals("TextInput.hide")) {
                    TextInputPlugin plugin = ((TextInputHandler) textInput.arguments).plugin;
                    // For target type 4, autofill is only told the view was exited and the keyboard
                    // is left as it is.
                    if (plugin.inputTarget.type == 4) {
                        plugin.notifyViewExited();
                    } else {
                        View view = plugin.view;
                        plugin.notifyViewExited();
                        plugin.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    result.success(null);
                } else if (method.equals("TextInput.setClient")) {
                    try {
                        JSONArray clientArguments = (JSONArray) arguments;
                        ((TextInputHandler) textInput.arguments).setClient(clientArguments.getInt(0), InputConfiguration.fromJson(clientArguments.getJSONObject(1)));
                        result.success(null);
                    } catch (NoSuchFieldException | JSONException e) {
                        result.error("error", e.getMessage(), null);
                    }
                } else if (method.equals("TextInput.setPlatformViewClient")) {
                    try {
                        JSONObject clientArguments = (JSONObject) arguments;
                        int viewId = clientArguments.getInt("platformViewId");
                        // usesVirtualDisplay defaults to false when absent, but a missing
                        // platformViewId throws and is answered as an error.
                        boolean usesVirtualDisplay = clientArguments.optBoolean("usesVirtualDisplay", false);
                        TextInputPlugin plugin = ((TextInputHandler) textInput.arguments).plugin;
                        View view = plugin.view;
                        // With a virtual display, the view takes focus, the target becomes type 3
                        // for that view id, and input is restarted. Otherwise the target becomes
                        // type 4 and the last input connection is reset to null.
                        if (usesVirtualDisplay) {
                            view.requestFocus();
                            plugin.inputTarget = new InputTarget(3, viewId);
                            plugin.inputMethodManager.restartInput(view);
                            plugin.restartInputPending = false;
                        } else {
                            plugin.inputTarget = new InputTarget(4, viewId);
                            plugin.lastInputConnection = null;
                        }
                        result.success(null);
                        return;
                    } catch (JSONException e) {
                        result.error("error", e.getMessage(), null);
                        return;
                    }
                } else if (method.equals("TextInput.clearClient")) {
                    TextInputPlugin plugin = ((TextInputHandler) textInput.arguments).plugin;
                    View view = plugin.view;
                    // A target of type 3 is left untouched but still acknowledged. Any other
                    // target is reset to InputTarget(1, 0), with the configuration, the autofill
                    // configurations and the editable's rectangle cleared.
                    if (plugin.inputTarget.type != 3) {
                        plugin.editable.removeListener(plugin);
                        plugin.notifyViewExited();
                        plugin.configuration = null;
                        plugin.autofillConfigurations = null;
                        plugin.inputTarget = new InputTarget(1, 0);
                        plugin.lastClientRect = null;
                        WindowInsetsWrapper insets = ViewInsets.getRootWindowInsets(view);
                        if (insets != null && !insets.impl.isVisible(WindowInsets.Type.ime())) {
                            // Input is restarted only when root insets exist and report the IME
                            // hidden; when the insets are null, nothing restarts.
                            plugin.inputMethodManager.restartInput(view);
                        }
                    }
                    result.success(null);
                } else if (method.equals("TextInput.finishAutofillContext")) {
                    // The argument must be a Boolean. true commits the autofill session and false
                    // cancels it; without an AutofillManager the call is still acknowledged.
                    boolean commit = ((Boolean) arguments).booleanValue();
                    AutofillManager autofillManager = ((TextInputHandler) textInput.arguments).plugin.autofillManager;
                    if (autofillManager == null) {
                        result.success(null);
                        return;
                    } else if (commit) {
                        autofillManager.commit();
                    } else {
                        autofillManager.cancel();
                    }
                    result.success(null);
                } else if (method.equals("TextInput.setEditingState")) {
                    try {
                        ((TextInputHandler) textInput.arguments).setEditingState(EditingState.fromJson((JSONObject) arguments));
                        result.success(null);
                    } catch (JSONException e) {
                        result.error("error", e.getMessage(), null);
                    }
                } else if (method.equals("TextInput.requestAutofill")) {
                    TextInputPlugin plugin = ((TextInputHandler) textInput.arguments).plugin;
                    View view = plugin.view;
                    AutofillManager autofillManager = plugin.autofillManager;
                    // Autofill is announced only when both the manager and the autofill
                    // configurations are set. The virtual id passed is the hash code of the
                    // autofill uniqueId.
                    if (autofillManager != null && plugin.autofillConfigurations != null) {
                        String uniqueId = plugin.configuration.autofill.uniqueId;
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        // Copying the stored rectangle keeps the offset from changing it. Stored
                        // (10, 20, 110, 60) with the view at screen (0, 300) is reported as (10,
                        // 320, 110, 360).
                        Rect rect = new Rect(plugin.lastClientRect);
                        rect.offset(location[0], location[1]);
                        autofillManager.notifyViewEntered(view, uniqueId.hashCode(), rect);
                    }
                    result.success(null);
                } else if (method.equals("TextInput.sendAppPrivateCommand")) {
                    try {
                        JSONObject command = (JSONObject) arguments;
                        String action = command.getString("action");
                        String data = command.getString("data");
                        // Both keys are required by getString. An empty data string sends the
                        // command with a null bundle instead of an empty extra.
                        Bundle bundle = data != null && !data.isEmpty() ? new Bundle() : null;
                        if (bundle != null) {
                            bundle.putString("data", data);
                        }
                        TextInputPlugin plugin = ((TextInputHandler) textInput.arguments).plugin;
                        plugin.inputMethodManager.sendAppPrivateCommand(plugin.view, action, bundle);
                        result.success(null);
                    } catch (JSONException e) {
                        result.error("error", e.getMessage(), null);
                    }
                } else if (method.equals("TextInput.setEditableSizeAndTransform")) {
                    try {
                        JSONObject sizeArguments = (JSONObject) arguments;
                        double width = sizeArguments.getDouble("width");
                        double height = sizeArguments.getDouble("height");
                        JSONArray transformArray = sizeArguments.getJSONArray("transform");
                        // Exactly the first 16 numbers are read, in order. A shorter array makes
                        // getDouble throw, and the call is answered as an error.
                        double[] transform = new double[16];
                        for (int i = 0; i < 16; i++) {
                            transform[i] = transformArray.getDouble(i);
                        }
                        ((TextInputHandler) textInput.arguments).setEditableSizeAndTransform(width, height, transform);
                        result.success(null);
                    } catch (JSONException e) {
                        result.error("error", e.getMessage(), null);
                    }
                } else {
                    result.notImplemented();
                }
                return;
            }
        }
    }

    public TextInputChannelHandler(PluginHandler plugin) {
        // Kind 6 is not 0, so calls to this instance go to the default branch, which answers them
        // as not implemented.
        this.kind = 6;
        this.state = plugin;
    }

    public TextInputChannelHandler(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    public TextInputChannelHandler(Messenger messenger) {
        this.kind = 1;
        // The child's state is this object, so the SpellChecker it needs must be stored in this
        // object's state.
        TextInputChannelHandler channelHandler = new TextInputChannelHandler(0, this);
        new MethodChannelSender(messenger, "flutter/spellcheck", BinaryCallCodec.INSTANCE).setMethodCallHandler(channelHandler);
    }
}
