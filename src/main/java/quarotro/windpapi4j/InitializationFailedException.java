/*
 * Checked exception wrapping a message and cause, constructible only from within this package.
 */
package quarotro.windpapi4j;

public class InitializationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    InitializationFailedException(String s, Throwable e) {
        super(s, e);
    }

}
