/*
 * Thrown by DllMiscApi.saveGuest on status 426, carrying the server's body.
 */
package si.valrinia.next.mobile.common.errorhandling;

public class ServerDemandsAppRestartException extends Exception {
    public ServerDemandsAppRestartException(String message) {
        super(message);
    }
}
