package unnamed;

/**
 * A growing array of strings.
 */
final class StringList {
    int count;
    String[] items = new String[8];

    void insert(int index, String item) {
        if (count == items.length) {
            String[] grown = new String[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = item;
        count++;
    }
}
