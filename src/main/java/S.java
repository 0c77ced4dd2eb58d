/** String helpers. */
public class S {
    /** The number in s, or 0 where s holds none, as an empty field does. */
    public static int parseInt(String s) {
        try {
            // Numbers beyond int range also throw here, and so give 0.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
