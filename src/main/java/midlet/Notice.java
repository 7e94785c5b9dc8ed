package midlet;

final class Notice {

    boolean visible;
    String text;

    Notice(ServerTask serverTask, boolean visible) {
        this.visible = visible;
    }

    /**
     * Passes false for visible whatever argument is given. serverTask is not stored.
     */
    Notice(ServerTask serverTask, boolean visible, String text) {
        this(serverTask, false);
        this.text = text;
    }
}
