/*
 * Checks TextInput's multi-tap rules: pressing a digit again cycles that key's letters, another
 * digit or a 2000 ms pause commits the letter, and backspace and maxLength trim and limit the
 * text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The multi-tap rules of TextInput, as the registration screen uses them. */
public class TextInputTest {
    @Test
    public void repeatedDigitCyclesAnotherDigitOrThePauseCommits() {
        TextInput input = new TextInput();
        input.setText("");
        // Key 2 twice gives its second letter, b (selection 1); key 3 then commits b and starts d.
        input.press(2);
        input.press(2);
        assertEquals("b", input.text.toString());
        assertEquals(2, input.mode);
        assertEquals(1, input.selection);
        input.press(3);
        assertEquals("bd", input.text.toString());
        assertEquals(3, input.keyIndex);
        input.update(System.currentTimeMillis());
        assertEquals(2, input.mode);
        // An update 2000 ms later ends the pending letter (mode 0), so the next press of key 3
        // adds a new d.
        input.update(System.currentTimeMillis() + 2000);
        assertEquals(0, input.mode);
        input.press(3);
        assertEquals("bdd", input.text.toString());
        // Pressing 0 one more time than it has characters wraps the cycle back to its first
        // character, a space.
        for (int i = 0; i <= TextInput.keyChars[0].length; i++) {
            input.press(0);
        }
        assertEquals("bdd ", input.text.toString());
        input.backspace();
        input.backspace();
        assertEquals("bd", input.text.toString());
        input.maxLength = 3;
        // With maxLength 3 and the text bd, key 4 adds g and key 5 adds nothing, leaving no
        // pending letter.
        input.press(4);
        input.press(5);
        assertEquals("bdg", input.text.toString());
        assertEquals(0, input.mode);
    }
}
