/*
 * An exception whose toString puts a prefix before the names in emptyFields, each name followed by
 * a comma and a space, or returns an empty string when the array is null or empty.
 */
package midlet;

public final class EmptyFieldsException extends Exception {
    private String[] emptyFields;

    public final String toString() {
        if (this.emptyFields != null && this.emptyFields.length > 0) {
            String description = "";

            for (int index = 0; index < this.emptyFields.length; ++index) {
                description = description + this.emptyFields[index] + ", ";
            }

            return "Puste pola: " + description;
        } else {
            return "";
        }
    }
}
