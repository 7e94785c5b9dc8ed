package midlet;

/**
 * Pairs a TextLabel with an int index. Both fields are package-visible and mutable.
 */
final class IndexedItem {

    int index;
    TextLabel item;


    IndexedItem(int i, TextLabel item) {
        this.index = i;
        this.item = item;
    }
}
