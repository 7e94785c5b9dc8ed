/*
 * Holds a TextLabel together with an integer index, both set at construction.
 */
package midlet;

final class IndexedItem {

    int index;
    TextLabel item;


    IndexedItem(int index, TextLabel item) {
        this.index = index;
        this.item = item;
    }
}
