/**
 * Multi-tap text entry with the digit keys: pressing the same digit again within the pause
 * cycles through its row of keyChars; another digit or the end of the pause commits the
 * character.
 */
public final class TextInput {
    public static final char[][] keyChars = {{' ', '0'}, {'.', ',', '!', '?', '\'', '-', '1'},
            {'a', 'b', 'c', '2', 'A', 'B', 'C'}, {'d', 'e', 'f', '3', 'D', 'E', 'F'},
            {'g', 'h', 'i', '4', 'G', 'H', 'I'}, {'j', 'k', 'l', '5', 'J', 'K', 'L'},
            {'m', 'n', 'o', '6', 'M', 'N', 'O'}, {'p', 'q', 'r', 's', '7', 'P', 'Q', 'R', 'S'},
            {'t', 'u', 'v', '8', 'T', 'U', 'V'}, {'w', 'x', 'y', 'z', '9', 'W', 'X', 'Y', 'Z'}};
    public StringBuffer text = new StringBuffer();
    // Twelve characters of the widest glyphs still fit the 128-px screen.
    public int maxLength = 12;
    // 2 while the last character is pending
    public int mode;
    public int keyIndex;
    public int selection;
    public long pauseEnd;

    public final void setText(String s) {
        text.setLength(0);
        text.append(s);
        mode = 0;
    }

    public final void backspace() {
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
        mode = 0;
    }

    public final void press(int digit) {
        if (mode == 2 && digit == keyIndex) {
            selection = (selection + 1) % keyChars[digit].length;
            text.setCharAt(text.length() - 1, keyChars[digit][selection]);
        } else {
            mode = 0;
            if (text.length() >= maxLength) {
                return;
            }
            keyIndex = digit;
            selection = 0;
            mode = 2;
            text.append(keyChars[digit][0]);
        }
        pauseEnd = System.currentTimeMillis() + 1000L;
    }

    /**
     * Ends the pending character once the pause is over.
     */
    public final void update(long now) {
        if (mode == 2 && now > pauseEnd) {
            mode = 0;
        }
    }
}
