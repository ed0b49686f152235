/*
 * Checked exception holding a message and cause; its constructor is package-private.
 */
package quarotro.windpapi4j;

public class WinAPICallFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    WinAPICallFailedException(String s, Throwable e) {
        super(s, e);
    }

}
