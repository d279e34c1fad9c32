/**
 * A menu of the text ids first .. first + count - 1; hidden entries are skipped when drawn and
 * when the selection moves.
 */
public final class MenuList {
    public short[] ids;
    public int[] icons;
    public byte[] hiddenFlags;
    public int count;
    public int first;
    public int selected;
    public int width;
    public int height;
    public int maxRows;

    public MenuList(int count, int firstId, int[] icons) {
        this.count = count;
        this.icons = icons;
        ids = new short[count];
        hiddenFlags = new byte[count];
        for (int i = count - 1; i >= 0; i--) {
            ids[i] = (short) (firstId + i);
        }
        maxRows = count;
    }

    public final void setHidden(int textId, boolean hidden) {
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == textId) {
                hiddenFlags[i] = (byte) (hidden ? 1 : 0);
            }
        }
    }

    /**
     * Shown entries from index from to index to, both included.
     */
    public final int countVisible(int from, int to) {
        int n = 0;
        for (int i = from; i <= to; i++) {
            if (hiddenFlags[i] == 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Moves the selection to the next shown entry up or down; at either end it stays.
     */
    public final void move(boolean up) {
        int step = up ? -1 : 1;
        for (int i = selected + step; i >= 0 && i < count; i += step) {
            if (hiddenFlags[i] == 0) {
                selected = i;
                break;
            }
        }
        refresh(false);
    }

    /**
     * With reset the selection goes to the first shown entry and the list to its top; without,
     * first moves just enough that the selected entry is among the maxRows rows drawn.
     */
    public final void refresh(boolean reset) {
        if (reset) {
            first = 0;
            selected = 0;
            while (selected < count - 1 && hiddenFlags[selected] != 0) {
                selected++;
            }
            return;
        }
        if (selected < first) {
            first = selected;
        }
        while (countVisible(first, selected) > maxRows) {
            first++;
        }
    }
}
