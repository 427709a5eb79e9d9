/*
 * Drives the ABooking activity under Robolectric through the whole form. The tests cover the empty
 * form, the yes/no log-out, a form filled from a scanning app's extras, and saving to a local HTTP
 * server. They also cover both paths of the scan button: starting an installed scanner, or asking
 * for storage and downloading its APK through the DownloadHost shadow. Background work reports
 * back by posting to the main looper, which Robolectric runs only when idled, so click and waitFor
 * idle it. setUp resets DownloadHost's shared statics, and each test sets DllMiscApi.serverAddress
 * or the download status as it needs.
 */
package si.valrinia.next.mobile.android.biro.hotelier;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.api.DllMiscApi;

/**
 * Routes the DownloadManager methods that DownloadHost implements to its versions, so no real
 * download is attempted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadHost.class)
public class ABookingTest {

    /**
     * The URL the download must request, and also the one the browser fallback must open.
     */
    private static final String APK = "https://apk-host.example/BlinkIDDemo-release.apk";
    /**
     * The eight fields in display order; tests compare them index by index with arrays of expected
     * text.
     */
    private static final int[] FIELDS = {R.id.Booking_EditText_0, R.id.Booking_EditText_1, R.id.Booking_EditText_2,
            R.id.Booking_EditText_3, R.id.Booking_EditText_4, R.id.Booking_EditText_5, R.id.Booking_EditText_6,
            R.id.Booking_EditText_7};
    // One folder for every test: FileProvider keeps the roots it first finds for the whole JVM.
    private static final Path STORAGE = Paths.get("target", "storage").toAbsolutePath();

    @Before
    public void setUp() {
        // Set again before every test, because Robolectric resets its shadows' state between
        // tests.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        // Clears the status, the removed flag and the URI that a previous test left behind.
        DownloadHost.reset();
    }

    private static ABooking start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the views and the side
        // panel exist before the test touches them.
        return Robolectric.buildActivity(ABooking.class, intent).setup().get();
    }

    /**
     * Extras shaped as the scanning app returns them: dates as six digits, yyMMdd, and values
     * padded with <, which the form must strip (P1234<567 is shown as P1234567).
     */
    private static Intent scanned(String dateOfBirth, String dateOfExpiry) {
        return new Intent().putExtra("cameFromBlink", "yes").putExtra("Name", "ANA").putExtra("Surname", "NOVAK")
                .putExtra("DateOfBirth", dateOfBirth).putExtra("DateOfExpiry", dateOfExpiry).putExtra("Sex", "F")
                .putExtra("Issuer", "SVN<").putExtra("DocumentNumber", "P1234<567").putExtra("DocumentCode", "ID<");
    }

    private static String text(ABooking form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted, such as the listener's work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms allow about 10 seconds. Each round idles the main looper first, so
        // results posted from background threads are handled before done is checked.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    @Test
    public void opensAnEmptyFormWithSaveDisabled() {
        ABooking form = start(new Intent());
        for (int id : FIELDS) assertEquals("", text(form, id));
        Button save = form.findViewById(R.id.Booking_Button_1);
        assertFalse(save.isEnabled());
        // A disabled save button is drawn faded, with alpha below 1.
        assertTrue(save.getAlpha() < 1);
        assertEquals(form.getString(R.string.scanning_app), form.getTitle().toString());
        assertEquals(form.getString(R.string.log_out), ((Button) ((ViewGroup) form.findViewById(R.id.side_panel)).getChildAt(0)).getText());
    }

    @Test
    public void backAndLogOutAskAndOnlyYesClosesTheForm() {
        ABooking form = start(new Intent());
        form.onBackPressed();
        // No must leave the form open; the same question is reached from back and from the side
        // panel's button.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        ((ViewGroup) form.findViewById(R.id.side_panel)).getChildAt(0).performClick();
        assertEquals(form.getString(R.string.do_you_want_to_log_out), ((TextView) latestDialog().findViewById(android.R.id.message)).getText());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void showsTheScannedDocumentWithAnExpiredDateInRed() {
        // The expiry 200101 is 2020-01-01, a past date, so it must be red; with a document loaded,
        // save is enabled and fully opaque.
        ABooking form = start(scanned("850312", "200101"));
        String[] shown = {"ANA", "NOVAK", "1985-03-12", "F", "SVN", "P1234567", "ID", "2020-01-01"};
        for (int i = 0; i < FIELDS.length; i++) assertEquals(shown[i], text(form, FIELDS[i]));
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.Booking_EditText_7)).getCurrentTextColor());
        Button save = form.findViewById(R.id.Booking_Button_1);
        assertTrue(save.isEnabled());
        assertEquals(1, save.getAlpha(), 0);

        // A birth year of 15 must read as 2015, and the expiry 991231 must stay black.
        ABooking child = start(scanned("150101", "991231"));
        assertEquals("2015-01-01", text(child, R.id.Booking_EditText_2));
        assertEquals(Color.BLACK, ((TextView) child.findViewById(R.id.Booking_EditText_7)).getCurrentTextColor());
    }

    @Test
    public void savesTheScannedGuestAndAnswersTheServersErrors() throws Exception {
        final List<String> guests = new ArrayList<>();
        // An array, so the handler lambda, which needs an effectively final variable, sees the
        // status the test changes later.
        final int[] status = {201};
        // Port 0 lets the system pick a free port, which is read back two lines below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/guests", exchange -> {
            guests.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] message = ("status " + status[0]).getBytes(UTF_8);
            exchange.sendResponseHeaders(status[0], message.length);
            exchange.getResponseBody().write(message);
            exchange.close();
        });
        server.start();
        DllMiscApi.serverAddress = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            ABooking form = start(scanned("850312", "301231"));
            form.findViewById(R.id.Booking_Button_1).performClick();
            // Back during the save must not raise the log-out question; a ProgressDialog is not a
            // support AlertDialog, so it passes this check.
            form.onBackPressed();
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(form.getString(R.string.inserting_data_successful), ShadowToast.getTextOfLatestToast());
            JsonObject guest = JsonParser.parseString(guests.get(0)).getAsJsonObject();
            // uraPrihoda depends on when the test runs, so it is dropped before the exact
            // comparison; datumPrihoda must be today.
            guest.remove("uraPrihoda");
            assertEquals(JsonParser.parseString("{datumPrihoda:'" + LocalDate.now() + "',ime:ANA,priimek:NOVAK,datumRojstva:'1985-03-12',"
                    + "spol:-1,drzava:SVN,stevilkaOsebnegaDokumenta:P1234567,vrstaOsebnegaDokumenta:ID}"), guest);

            // A 500 gives ServerErrorException: the failure toast appears, and the form stays open
            // for another try.
            status[0] = 500;
            form.findViewById(R.id.Booking_Button_1).performClick();
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(form.getString(R.string.inserting_data_unsuccessful), ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());

            // Both 401 and 426 must log out, so each code needs a fresh form; the toast shows the
            // handler's body, for example "status 401".
            for (int code : new int[] {401, DllMiscApi.SERVER_DEMANDS_APP_RESTART}) {
                status[0] = code;
                ABooking loggedOut = start(scanned("850312", "301231"));
                loggedOut.findViewById(R.id.Booking_Button_1).performClick();
                waitFor(loggedOut::isFinishing);
                assertEquals("status " + code, ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Stopped even when an assertion fails, which frees the port.
            server.stop(0);
        }
    }

    @Test
    public void scanStartsTheInstalledScanningAppAndClosesTheForm() {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.microblink.blinkid";
        // Registering the package makes the scanner appear installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
        ABooking form = start(new Intent());
        form.findViewById(R.id.Booking_Button_0).performClick();
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(new ComponentName("com.microblink.blinkid", "com.microblink.blinkid.MenuActivity"), started.getComponent());
        assertEquals("yes", started.getStringExtra("cameFromValrinia"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void scanWithoutTheAppAsksForStorageThenDownloadsWithProgressThatCancelStops() throws Exception {
        ABooking form = start(new Intent());
        form.findViewById(R.id.Booking_Button_0).performClick();
        // With no scanner installed, the click asks for storage before downloading, and the test
        // answers that request itself.
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // After a denial, only a toast appears and nothing is enqueued, as requested staying null
        // shows.
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(form.getString(R.string.cant_download_external_app_without_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(DownloadHost.requested);

        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(APK, DownloadHost.requested.toString());
        AlertDialog progress = latestDialog();
        assertTrue(progress.isShowing());
        // Until the status is RUNNING, the query reports PENDING; after that, DownloadHost's row
        // of 40 of 100 bytes makes the bar read 40.
        DownloadHost.status = DownloadManager.STATUS_RUNNING;
        NumberProgressBar bar = progress.findViewById(R.id.number_progress_bar);
        waitFor(() -> bar.getProgress() == 40);
        click(progress, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(DownloadHost.removed);
        assertFalse(progress.isShowing());
    }

    private ABooking startDownloading() throws InterruptedException {
        // Granting up front sends the click straight to the download, with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ABooking form = start(new Intent());
        form.findViewById(R.id.Booking_Button_0).performClick();
        DownloadHost.status = DownloadManager.STATUS_RUNNING;
        NumberProgressBar bar = latestDialog().findViewById(R.id.number_progress_bar);
        waitFor(() -> bar.getProgress() == 40);
        return form;
    }

    @Test
    public void finishedDownloadSaysSoAndStartsTheInstaller() throws Exception {
        ABooking form = startDownloading();
        DownloadHost.status = DownloadManager.STATUS_SUCCESSFUL;
        // The completion broadcast combined with SUCCESSFUL must turn the dialog's button to close
        // and start the installer.
        form.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.close), latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        Intent install = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content URI from the app's FileProvider for the file named at the end of APK; the type
        // comes from DownloadHost.getMimeTypeForDownloadedFile.
        assertEquals("content://si.valrinia.next.mobile.flavorOrderTabDEV.provider/download/BlinkIDDemo-release.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void stalledOrFailedDownloadIsCancelledAndOffersTheBrowser() throws Exception {
        ABooking form = startDownloading();
        AlertDialog progress = latestDialog();
        // A pause after running counts as a stall: the download is removed, the progress dialog
        // closes, and a new dialog's yes opens APK in the browser.
        DownloadHost.status = DownloadManager.STATUS_PAUSED;
        waitFor(() -> latestDialog() != progress);
        assertTrue(DownloadHost.removed);
        assertFalse(progress.isShowing());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(APK, browser.getDataString());

        // A download that pauses or fails before it ever runs does the same.
        for (int status : new int[] {DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_FAILED}) {
            // reset puts the status back to PENDING and removed back to false, so each round
            // starts a fresh download.
            DownloadHost.reset();
            form.findViewById(R.id.Booking_Button_0).performClick();
            AlertDialog pending = latestDialog();
            DownloadHost.status = status;
            // Only the failure is announced by broadcast; the pause must be noticed without one.
            if (status == DownloadManager.STATUS_FAILED) form.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            waitFor(() -> latestDialog() != pending);
            assertTrue(DownloadHost.removed);
        }
        // No dialog in the loop was answered, so no further activity may have started.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
