/*
 * Holds an integer id paired with a name, both package-visible.
 */
package midlet;

public final class NumberedName {

    int id;
    String name;


    public NumberedName(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
