/**
 * Stand-in for the SMS billing service, which cannot be had here. It sends nothing and answers
 * unpaid (false) whatever it is asked; only a test's own call to setPaid makes it answer paid.
 */
public class SmsBilling {
    private static boolean paid = false;

    public SmsBilling(GameMIDlet midlet, String iconPath) {
    }

    public boolean send(int id, boolean confirm) {
        return SmsBilling.paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean answer) {
        SmsBilling.paid = answer;
    }
}
