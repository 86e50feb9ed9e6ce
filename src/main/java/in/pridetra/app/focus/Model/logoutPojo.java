package in.pridetra.app.focus.Model;

/**
 * Logout reply of the server: s == 0 with r == 1 is success.
 */
public class logoutPojo {

    /**
     * No setters: Gson fills these by field name, so renaming them breaks parsing.
     */
    private int s;
    private int r;

    public int getS() {
        return s;
    }

    public int getR() {
        return r;
    }
}
