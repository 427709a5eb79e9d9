/*
 * Thrown by DllMiscApi.saveGuest for failing statuses other than 401 and 426.
 */
package si.valrinia.next.mobile.common.errorhandling;

public class ServerErrorException extends Exception {
    public ServerErrorException(String message) {
        super(message);
    }
}
