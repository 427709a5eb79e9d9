/*
 * Thrown by DllMiscApi.saveGuest on status 401, carrying the server's body.
 */
package si.valrinia.next.mobile.common.errorhandling;

public class UnauthorizedException extends Exception {
    public UnauthorizedException(String message) {
        super(message);
    }
}
