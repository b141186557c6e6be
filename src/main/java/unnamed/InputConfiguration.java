/*
 * A text field's configuration as the Dart side sends it: its input type, whose index in NAMES
 * is its type (11 is none, no keyboard), and its autofill id when it has one. An unknown input
 * type name throws NoSuchFieldException.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class InputConfiguration {
    public static final List<String> NAMES = Arrays.asList("TextInputType.text", "TextInputType.datetime",
            "TextInputType.name", "TextInputType.address", "TextInputType.number", "TextInputType.phone",
            "TextInputType.multiline", "TextInputType.emailAddress", "TextInputType.url",
            "TextInputType.visiblePassword", "TextInputType.webSearch", "TextInputType.none");

    public final InputType inputType;
    public final Autofill autofill;

    public InputConfiguration(InputType inputType, Autofill autofill) {
        this.inputType = inputType;
        this.autofill = autofill;
    }

    public static InputConfiguration fromJson(JSONObject json) throws JSONException, NoSuchFieldException {
        String name = json.getJSONObject("inputType").getString("name");
        int type = NAMES.indexOf(name);
        if (type < 0) {
            throw new NoSuchFieldException("No such TextInputType: " + name);
        }
        JSONObject autofill = json.optJSONObject("autofill");
        return new InputConfiguration(new InputType(type), autofill == null ? null : new Autofill(autofill.getString("uniqueIdentifier")));
    }

    public static final class InputType {
        public final int type;

        public InputType(int type) {
            this.type = type;
        }
    }

    public static final class Autofill {
        public final String uniqueId;

        public Autofill(String uniqueId) {
            this.uniqueId = uniqueId;
        }
    }
}
