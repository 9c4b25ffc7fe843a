/**
 * Stand-in for the SMS billing, which is not rebuilt: it sends nothing and every purchase answers
 * unpaid.
 */
public class SmsSender {

    public static String price = "";

    public static void loadConfig() {
        price = "2元";
    }

    public static boolean sendWithPostfix(int postfix) {
        return false;
    }
}
