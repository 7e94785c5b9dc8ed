/*
 * Holds two strings as a package-visible pair.
 */
package midlet;

final class StringPair {

    String first;
    String second;


    StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
