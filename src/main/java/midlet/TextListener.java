/*
 * Callback that receives a single string of text through onText.
 */
package midlet;

public interface TextListener {

    void onText(String text);
}
