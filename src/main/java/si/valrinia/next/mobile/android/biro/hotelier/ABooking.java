/*
 * Lets a user fill a guest record from an identity document scanned by an external app and save it
 * to the server, downloading and installing that app first if it is missing. The scan button
 * either starts the app, whose package is blinkAppPackage, and finishes this activity, or
 * downloads its APK through DownloadManager, showing a polled progress dialog and then launching
 * the package installer when the completion broadcast arrives. When the activity is started with
 * the extra cameFromBlink, onCreate fills the form from the intent extras and enables saving.
 * Saving rebuilds a StblKG from those same extras and sends it on a background thread.
 */
package si.valrinia.next.mobile.android.biro.hotelier;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import si.valrinia.next.mobile.BuildConfig;
import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.AForm;
import si.valrinia.next.mobile.android.api.DllMiscApi;
import si.valrinia.next.mobile.android.biro.hotelier.structs.Guest;
import si.valrinia.next.mobile.common.errorhandling.ServerDemandsAppRestartException;
import si.valrinia.next.mobile.common.errorhandling.ServerErrorException;
import si.valrinia.next.mobile.common.errorhandling.UnauthorizedException;
import si.valrinia.next.mobile.common.logic.biro.catalogue.StblKG;

/**
 * Screen for scanning a document, showing the scanned person and storing them as a guest; layout,
 * progress state and logout handling come from AForm.
 */
public class ABooking extends AForm {

    /**
     * Request code that onRequestPermissionsResult matches to resume the APK download once storage
     * permission is granted.
     */
    private final int MY_PERMISSIONS_REQUEST_FOR_APK_DOWNLOAD_AND_INSTALL = 1;
    private static final String[] apkDownloadAndInstallPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String blinkAppPackage = "com.microblink.blinkid";

    /**
     * Base address; joined with blinkApk, it is used both by the DownloadManager request and by
     * the browser fallback, so both fetch the same file.
     */
    private final String APK_HOST_ADDRESS = "https://apk-host.example/";
    private final String blinkApk = "BlinkIDDemo-release.apk";

    private AlertDialog alertDialogDownload;
    /**
     * Set true by cancelDownload so that onComplete ignores the completion broadcast of a download
     * the user or the polling thread abandoned.
     */
    private boolean downloadCanceled;
    /**
     * Created anew by each openProgressDialog call; the polling thread and onComplete write to it,
     * so it is valid only after a download has started.
     */
    private NumberProgressBar numberProgressBar;
    private long downloadId;
    private DownloadManager manager;
    /**
     * Location of the downloaded APK that the install intent hands to the installer: a file URI,
     * or a FileProvider content URI on Android N and later.
     */
    private Uri uri;

    private EditText name;
    private EditText surname;
    private EditText dateOfBirth;
    private EditText sex;
    private EditText country;
    private EditText documentNumber;
    private EditText documentType;
    private EditText dateOfExpiry;

    private Button scan;
    private Button save;

    /**
     * The download receiver is registered here and unregistered in onDestroy, so completion
     * broadcasts reach it only while this activity exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        setWidgetReferences();
        setListeners();
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        if (thisActivityWasCalledFromBlinkApp()) {
            displayPersonData();
            enableSaveButton();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onComplete);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while PROGRESS is non-null; otherwise it asks whether to log out instead
        // of closing the screen.
        if (PROGRESS == null) showDialogDoYouWantToLogout();
    }

    private void setLayout() {
        viewLayoutParams.removeAllViews();
        getLayoutInflater().inflate(R.layout.biro_hotelier_booking, viewLayoutParams);
        setTitle(R.string.scanning_app);
        setSlidingPanel();
    }

    private void setWidgetReferences(){
        name = findViewById(R.id.Booking_EditText_0);
        surname = findViewById(R.id.Booking_EditText_1);
        dateOfBirth = findViewById(R.id.Booking_EditText_2);
        sex = findViewById(R.id.Booking_EditText_3);
        country = findViewById(R.id.Booking_EditText_4);
        documentNumber = findViewById(R.id.Booking_EditText_5);
        documentType = findViewById(R.id.Booking_EditText_6);
        dateOfExpiry = findViewById(R.id.Booking_EditText_7);
        scan = findViewById(R.id.Booking_Button_0);
        save = findViewById(R.id.Booking_Button_1);
    }

    private void setListeners(){
        setScanButtonListener();
        setSaveButtonListener();
    }

    /**
     * Any non-null value of cameFromBlink counts; its content is never read.
     */
    private boolean thisActivityWasCalledFromBlinkApp(){
        return getIntent().getStringExtra("cameFromBlink") != null;
    }

    /**
     * Each extra is assumed present: a missing Issuer, DocumentNumber or date extra would make the
     * replace or substring calls fail.
     */
    private void displayPersonData(){
        Intent data = getIntent();
        name.setText(data.getStringExtra("Name"));
        surname.setText(data.getStringExtra("Surname"));
        dateOfBirth.setText(transformDateOfBirthBlinkToLocalDate(data.getStringExtra("DateOfBirth")));
        sex.setText(data.getStringExtra("Sex"));
        country.setText(data.getStringExtra("Issuer").replace("<", ""));
        documentNumber.setText(removeIdFormatCharacters(data.getStringExtra("DocumentNumber")));
        documentType.setText(removeIdFormatCharacters(data.getStringExtra("DocumentCode")));
        dateOfExpiry.setText(transformDateOfExpiryBlinkToLocalDate(data.getStringExtra("DateOfExpiry")));
        validateDateOfExpiry();
    }

    /**
     * Makes the save button clickable and fully opaque; it is called only when the launch carries
     * scan results.
     */
    private void enableSaveButton(){
        save.setEnabled(true);
        save.setAlpha(1);
    }

    private void setScanButtonListener(){
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing app triggers the download flow; the user then has to tap scan again
                // after installing it.
                if (!blinkAppIsInstalled(blinkAppPackage)) {
                    installBlinkApp();
                } else {
                    callBlinkApp();
                }
            }
        });
    }

    private void setSaveButtonListener(){
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SAVE", "CLICK");
                // The guest is built from the launch intent extras, not from the EditText fields,
                // so edits typed into the form do not reach the saved record.
                StblKG guest = createNewGuestFromIntent(getIntent());
                saveGuestToDatabase(guest);
            }
        });
    }

    /**
     * Takes a YYMMDD string and returns yyyy-MM-dd, choosing the century by comparing YY with the
     * last two digits of the current year: YY up to that value gets 20, anything larger gets 19.
     * For example, with the current year ending in 24, 850312 gives 1985-03-12 and 050312 gives
     * 2005-03-12.
     */
    private String transformDateOfBirthBlinkToLocalDate(String dateOfBirth){
        String year;
        if (Integer.parseInt(dateOfBirth.substring(0, 2)) <= Integer.parseInt(String.valueOf(LocalDate.now().getYear()).substring(2,4))){
            year = "20";
        } else {
            year = "19";
        }
        return year +
                dateOfBirth.substring(0, 2) + "-" +
                dateOfBirth.substring(2, 4) + "-" +
                dateOfBirth.substring(4, 6);
    }

    private String removeIdFormatCharacters(String characteristic){
        // Strips every '<' anywhere in the value, not only trailing ones.
        return characteristic.replace("<", "");
    }

    /**
     * Converts YYMMDD to yyyy-MM-dd, always prefixing the year with 20, so 270115 becomes
     * 2027-01-15.
     */
    private String transformDateOfExpiryBlinkToLocalDate(String dateOfExpiry){
        return String.format("20%s-%s-%s", dateOfExpiry.substring(0, 2), dateOfExpiry.substring(2, 4), dateOfExpiry.substring(4, 6));
    }

    /**
     * Parses the ISO date just written into the field and colours it red when it is before today;
     * a date equal to today stays black.
     */
    private void validateDateOfExpiry(){
        LocalDate document_date_of_expiry = LocalDate.parse(dateOfExpiry.getText().toString());
        if (document_date_of_expiry.isBefore(LocalDate.now())){
            dateOfExpiry.setTextColor(Color.RED);
        } else {
            dateOfExpiry.setTextColor(Color.BLACK);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves packageInfo null and yields false.
     */
    private boolean blinkAppIsInstalled(final String packageName) {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    private void callBlinkApp() {
        Intent blinkAppIntent = new Intent();
        blinkAppIntent.putExtra("cameFromValrinia", "yes");
        // Targets an explicit activity in the external package, so the launch fails if that app
        // has no such component.
        blinkAppIntent.setComponent(new ComponentName(blinkAppPackage, "com.microblink.blinkid.MenuActivity"));
        startActivity(blinkAppIntent);
        // This activity closes once the scanner is started; a later launch with the cameFromBlink
        // extra is what onCreate treats as returning results.
        finish();
    }

    /**
     * setDatumPrihoda gets today at midnight and setUraPrihoda the current hour separately; dates
     * and document fields go through the same conversions that displayPersonData uses, so the
     * record matches what the form showed.
     */
    private StblKG createNewGuestFromIntent(Intent intent){
        StblKG guest = new StblKG();
        guest.setDatumPrihoda(datetimeWithoutTime(new DateTime()));
        String dateOfBirth = transformDateOfBirthBlinkToLocalDate(intent.getStringExtra("DateOfBirth"));
        guest.setDatumRojstva(datetimeWithoutTime(DateTime.parse(dateOfBirth)));
        guest.setDrzava(intent.getStringExtra("Issuer").replace("<", ""));
        guest.setIme(intent.getStringExtra("Name"));
        guest.setPriimek(intent.getStringExtra("Surname"));
        guest.setSpol(changeSpolToDatabaseFormat(intent.getStringExtra("Sex")));
        guest.setStevilkaOsebnegaDokumenta(removeIdFormatCharacters(intent.getStringExtra("DocumentNumber")));
        guest.setUraPrihoda(DateTime.now().getHourOfDay());
        guest.setVrstaOsebnegaDokumenta(removeIdFormatCharacters(intent.getStringExtra("DocumentCode")));
        return guest;
    }

    /**
     * The progress indicator is opened on the UI thread before the network call; both the success
     * and the ServerErrorException/IOException paths close it again through runOnUiThread.
     */
    private void saveGuestToDatabase(final StblKG data){
        progressOpen(R.string.please_wait, R.string.inserting_data);
        final Guest guestData = new Guest(data);
        new Thread(new Runnable() {
            public void run() {
                try {
                    DllMiscApi.saveGuest(guestData);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressClose();
                            showToast(getResources().getString(R.string.inserting_data_successful));
                        }
                    });
                } catch (ServerErrorException | IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressClose();
                            showToast(getResources().getString(R.string.inserting_data_unsuccessful));
                        }
                    });
                } catch (ServerDemandsAppRestartException | UnauthorizedException e) {
                    // Restart or authorization failures skip progressClose and the toast and hand
                    // the message to the logout routine instead.
                    safelyLogOutWithErrorMessage(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Without storage permission the download is postponed until onRequestPermissionsResult; with
     * it, downloadCanceled is reset so onComplete will act on the new download.
     */
    private void installBlinkApp(){
        if (!permissionsGranted(apkDownloadAndInstallPermissions)){
            ActivityCompat.requestPermissions(
                    this, apkDownloadAndInstallPermissions, MY_PERMISSIONS_REQUEST_FOR_APK_DOWNLOAD_AND_INSTALL);
        } else {
            downloadCanceled = false;
            downloadExternalApp();
        }
    }

    /**
     * Builds and enqueues a DownloadManager request for the APK, deletes any earlier copy first,
     * prepares the URI the installer will read, then starts progress polling.
     */
    private void downloadExternalApp(){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_HOST_ADDRESS + blinkApk));
        request.setDescription(getResources().getString(R.string.document_scanning_app));
        request.setTitle(getResources().getString(R.string.loading));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, blinkApk);

        String storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        String dest = storage + blinkApk;

        File file = new File(dest);
        // Removing an old copy keeps the downloaded file at exactly dest, which the FileProvider
        // URI below is derived from.
        if(file.exists()) {
            file.delete();
        }

        uri = Uri.parse("file://" + dest);
        // This destination replaces the public-directory one set above, since the request keeps
        // only the last destination given.
        request.setDestinationUri(uri);

        // From Android N, file URIs may not be passed to other apps, so the installer gets a
        // content URI from the FileProvider registered under APPLICATION_ID plus .provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                    BuildConfig.APPLICATION_ID + ".provider", file);
        }

        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadId = manager.enqueue(request);

        displayDownloadProgress();
    }

    /**
     * Shows the progress dialog, then polls the download's status on a background thread and
     * pushes percentages to the bar on the UI thread.
     */
    private void displayDownloadProgress(){
        openProgressDialog();
        new Thread(new Runnable() {
            public void run() {
                Log.d("THREAD", "SPAWNED");
                Log.d("THREAD", "IS_DOWNLOADING = " + isDownloading(activity, downloadId));
                waitForDownloadToStart();
                // Polling stops as soon as the status is anything other than running, including
                // success, failure, pause or -1 when the download has been removed.
                while (isDownloading(activity, downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = manager.query(query);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        final int byte_download = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int byte_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // The product is computed in long so large byte counts do not overflow;
                        // for example, 512 of 2048 bytes gives 25, and an unknown total (0 or -1)
                        // shows 0.
                        final int progress = byte_total > 0 ? (int) (byte_download * 100L / byte_total) : 0;
                        Log.d("BOOKING", "Download Progress: " + progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                numberProgressBar.setProgress(progress);
                            }
                        });
                    }
                    cursor.close();
                }
                Log.d("THREAD", "KILLED");
                // Only a paused download is handled here; success and failure are left to the
                // onComplete receiver.
                int status = getStatus(activity, downloadId);
                if (status == DownloadManager.STATUS_PAUSED){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelDownload();
                            promptUserToDownloadBlinkApkViaBrowser();
                        }
                    });
                }
            }

            private void waitForDownloadToStart() {
                // Spins on status until the download leaves the pending state, with no sleep
                // between queries.
                while (getStatus(activity, downloadId) == DownloadManager.STATUS_PENDING){}
            }
        }).start();
    }

    /**
     * Offers to open the APK address in a browser; the negative button and Back just dismiss the
     * dialog.
     */
    private void promptUserToDownloadBlinkApkViaBrowser(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE){
                    Intent browserActivity =  new Intent(Intent.ACTION_VIEW, Uri.parse(APK_HOST_ADDRESS + blinkApk));
                    startActivity(browserActivity);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    return true;
                } else {
                    return false; //Pass on to other listeners.
                }
            }
        });
        builder.setMessage(getResources().getString(R.string.download_error_do_you_want_to_download_via_browser))
                .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
    }


    /**
     * True only for STATUS_RUNNING, so pending, paused and unknown (-1) all count as not
     * downloading.
     */
    private boolean isDownloading(Context context, long downloadId) {
        return getStatus(context, downloadId) == DownloadManager.STATUS_RUNNING;
    }

    /**
     * Queries DownloadManager for the row of downloadId and returns its COLUMN_STATUS;
     * COLUMN_REASON is read only for logging.
     */
    private int getStatus(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            cursor.close();
            Log.i("BOOKING", "Download Status: " + status);
            Log.i("BOOKING", "Download Status Reason: " + reason);
            return status;
        } else {
            cursor.close();
            Log.i("AUTOMATION_DOWNLOAD", "DEFAULT");
            // -1 matches no DownloadManager status constant, so callers treat a missing row as
            // neither running, pending nor successful.
            return -1;
        }
    }

    /**
     * Builds a non-cancelable dialog whose only way out is its negative button, which cancels the
     * download and, after success, is relabelled to close it.
     */
    public void openProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog_percentage, null);
        builder.setView(dialogView);
        numberProgressBar = dialogView.findViewById(R.id.number_progress_bar);
        builder.setTitle(R.string.updating_app);
        builder.setMessage(R.string.downloading_update_that_is_needed_for_this_feature);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelDownload();
                    }
                });
        alertDialogDownload = builder.create();
        alertDialogDownload.setCancelable(false);
        alertDialogDownload.show();
    }

    /**
     * Removes the download from DownloadManager, closes the dialog and marks the download
     * canceled; manager and alertDialogDownload must already be set by a started download.
     */
    private void cancelDownload() {
        manager.remove(downloadId);
        alertDialogDownload.cancel();
        downloadCanceled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FOR_APK_DOWNLOAD_AND_INSTALL: {
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
                    downloadExternalApp();
                } else {
                    showToast(R.string.cant_download_external_app_without_permissions);
                }
                return;
            }
        }
    }

    /**
     * DOWNLOAD_COMPLETE arrives for any download, so the receiver checks the status of downloadId
     * rather than the broadcast's own id.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            if (!downloadCanceled) {
                // Any outcome other than success cancels the download and offers the browser
                // fallback instead of installing.
                if (getStatus(ctxt, downloadId) != DownloadManager.STATUS_SUCCESSFUL) {
                    cancelDownload();
                    promptUserToDownloadBlinkApkViaBrowser();
                    return;
                }
                numberProgressBar.setProgress(100);
                alertDialogDownload.setTitle(R.string.download_finished);
                alertDialogDownload.setMessage(getResources().getString(R.string.file_successfully_downloaded));
                Log.d("BOOKING", getResources().getString(R.string.file_successfully_downloaded));
                alertDialogDownload.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.close);
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the installer open the content URI created by FileProvider
                // on newer Android versions.
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from DownloadManager for this download so the system picks
                // the package installer.
                install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                startActivity(install);
            }
        }
    };

    /**
     * Returns the same date at the start of the day, as withMillisOfDay(0) resets hours, minutes,
     * seconds and milliseconds to zero.
     */
    private DateTime datetimeWithoutTime(DateTime dateAndTime){
        return dateAndTime.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfDay(0);
    }

    /**
     * Maps M to 0 and F to -1; every other value, including an empty string, is stored as 0 like
     * M.
     */
    private short changeSpolToDatabaseFormat(String string) {
        switch (string){
            case "M" : return 0;
            case "F" : return -1;
            default:   return 0;
        }
    }
}
