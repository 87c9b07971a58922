/**
 * Stand-in for the SMS billing service. No message is sent: every request answers unpaid
 * (non-zero), unless a test's own call to answerPaid has made it answer paid (0).
 */
public class Codec {
    private static byte reply = 1;

    static void answerPaid(boolean paid) {
        reply = (byte) (paid ? 0 : 1);
    }

    public byte decode(byte service) {
        return reply;
    }
}
