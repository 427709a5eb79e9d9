/*
 * Gives every screen that extends it a shared frame: onCreate loads the form layout, and
 * setSlidingPanel fills the side panel with one log-out button. Every log-out goes through a
 * yes/no question whose yes calls logOut, which subclasses may override. progressOpen and
 * progressClose share the PROGRESS field, so one progress dialog is tracked at a time.
 * safelyLogOutWithErrorMessage chains closing that dialog, a toast and log-out on the UI thread.
 */
package si.valrinia.next.mobile.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import si.valrinia.next.mobile.R;

/** The base of the app's screens: a content frame beside a sliding side panel, progress, toasts, log-out and permissions. */
public class AForm extends AppCompatActivity {

    protected Activity activity;
    protected ViewGroup viewLayoutParams;
    protected ProgressDialog PROGRESS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.form);
        // Looked up only after setContentView, because findViewById finds nothing before the
        // layout is inflated.
        viewLayoutParams = findViewById(R.id.form_content);
    }

    protected void setSlidingPanel() {
        ViewGroup panel = findViewById(R.id.side_panel);
        // Clearing first means a repeated call still leaves exactly one log-out button.
        panel.removeAllViews();
        Button logOut = new Button(this);
        logOut.setText(R.string.log_out);
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogDoYouWantToLogout();
            }
        });
        panel.addView(logOut);
    }

    protected void progressOpen(int title, int message) {
        // Indeterminate and not cancelable, so only progressClose dismisses it.
        PROGRESS = ProgressDialog.show(this, getString(title), getString(message), true, false);
    }

    protected void progressClose() {
        if (PROGRESS != null) {
            PROGRESS.dismiss();
            // Clearing the field makes a second progressClose do nothing.
            PROGRESS = null;
        }
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showToast(int text) {
        showToast(getString(text));
    }

    protected void showDialogDoYouWantToLogout() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.do_you_want_to_log_out)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /** This program has no other screen: logging out closes the form. */
    protected void logOut() {
        finish();
    }

    /** Called off the UI thread. */
    protected void safelyLogOutWithErrorMessage(final String message) {
        // Views and dialogs must be touched on the UI thread, so the steps are posted there and
        // keep this order: the progress closes before the toast shows and the form finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressClose();
                showToast(message);
                logOut();
            }
        });
    }

    protected boolean permissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    protected boolean allPermissionsGranted(int[] grantResults) {
        // An empty array gives true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
