package midlet;

final class Notice {

    boolean success;
    String text;

    Notice(ServerTask serverTask, boolean success) {
        this.success = success;
    }

    /**
     * Passes false for success whatever argument is given. serverTask is not stored.
     */
    Notice(ServerTask serverTask, boolean success, String text) {
        this(serverTask, false);
        this.text = text;
    }
}
