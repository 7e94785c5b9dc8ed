/*
 * Callbacks for an HttpRequest: one receives its result, the other reports closing.
 */
package midlet;

public interface ResultListener {

    public abstract void onResult(HttpRequest httprequest);

    public abstract void onClose();
}
