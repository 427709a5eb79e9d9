/*
 * Sends a guest to the company server as JSON over a plain HttpURLConnection and turns the reply's
 * status into either a normal return or one of three checked exceptions. saveGuest posts to
 * serverAddress plus "guests". On any status outside 2xx, read collects the error body, which
 * becomes the exception's message.
 */
package si.valrinia.next.mobile.android.api;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import si.valrinia.next.mobile.android.biro.hotelier.structs.Guest;
import si.valrinia.next.mobile.common.errorhandling.ServerDemandsAppRestartException;
import si.valrinia.next.mobile.common.errorhandling.ServerErrorException;
import si.valrinia.next.mobile.common.errorhandling.UnauthorizedException;

/** Calls to the company server. */
public class DllMiscApi {

    /** The company server's address; by default this machine, where stubs/CompanyServer.java listens. */
    public static String serverAddress = "http://localhost:8080/";

    /** The status by which the server demands that the app restart (426 Upgrade Required). */
    public static final int SERVER_DEMANDS_APP_RESTART = 426;

    public static void saveGuest(Guest guest)
            throws IOException, ServerErrorException, ServerDemandsAppRestartException, UnauthorizedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress + "guests").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream body = connection.getOutputStream();
            // Gson writes Guest's private fields under their own names, so renaming a field
            // changes the JSON key the server receives.
            body.write(new Gson().toJson(guest).getBytes("UTF-8"));
            body.close();
            int status = connection.getResponseCode();
            // Any 2xx counts as success: for example, 201 / 100 == 2, while 404 / 100 == 4 falls
            // through.
            if (status / 100 == 2) return;
            // If the server sent no body, getErrorStream gives null and read returns an empty
            // string.
            String message = read(connection.getErrorStream());
            // 401 is checked first, then 426; any other failing status, such as 500, becomes
            // ServerErrorException.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw new UnauthorizedException(message);
            if (status == SERVER_DEMANDS_APP_RESTART) throw new ServerDemandsAppRestartException(message);
            throw new ServerErrorException(message);
        } finally {
            // This runs after a return and after a throw alike, so every call releases its
            // connection.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[1024];
            // Copies 1 KB at a time until read reports the end of the stream; the stream is closed
            // only when it is not null.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
        }
        return out.toString("UTF-8");
    }
}
