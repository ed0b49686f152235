/*
 * Unchecked exception that keeps a numeric HRESULT code alongside its message.
 */
package quarotro.windpapi4j;

public class HResultException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int hResult;

    HResultException(String format,  int hResult) {
        // The message becomes, e.g., "Failed HRESULT=5", with the code in decimal.
        super(String.format("%s HRESULT=%s", format, hResult));
        this.hResult = hResult;
    }

    public final int getHResult() {
        return hResult;
    }
}
