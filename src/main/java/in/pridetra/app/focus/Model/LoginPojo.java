package in.pridetra.app.focus.Model;

/**
 * Login reply of the server: s and r give the outcome, p the user's data or the server's message.
 */
public class LoginPojo {

    private int s;
    private int r;
    private P p;

    public int getS() {
        return s;
    }

    public int getR() {
        return r;
    }

    public P getP() {
        return p;
    }

    /**
     * P is both the parsed reply body and the row Database stores and returns. On the stored path
     * only first_name and token are set.
     */
    public static class P {
        private String first_name;
        private String token;
        private String message;

        public P() {
        }

        /**
         * Used when reading the stored login back. message stays null here.
         */
        public P(String first_name, String token) {
            this.first_name = first_name;
            this.token = token;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getToken() {
            return token;
        }

        public String getMessage() {
            return message;
        }
    }
}
