/*
 * Checks the spelling of a text in a locale and answers the result with its suggestions. The
 * engine's spell-check plugin implements it and is stored as the spell-check channel owner's state.
 */
package unnamed;

public interface SpellChecker {
    void initiateSpellCheck(String locale, String text, MethodResult result);
}
