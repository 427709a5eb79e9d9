/*
 * Robolectric shadow of DownloadManager, enabled by ABookingTest's @Config, that records what the
 * activity asks of it and reports a single download whose status the test sets. enqueue stores the
 * requested URI and remove flags the download as gone, after which query returns no row. reset
 * restores the starting state before each test.
 */
package si.valrinia.next.mobile.android.biro.hotelier;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for the device's download manager, which fetches nothing here: the test sets its one download's status. */
@Implements(DownloadManager.class)
public class DownloadHost {

    static volatile int status;
    static volatile boolean removed;
    static Uri requested;

    static void reset() {
        status = DownloadManager.STATUS_PENDING;
        removed = false;
        requested = null;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Request keeps its URI in a private field, so it is read by reflection.
        requested = ReflectionHelpers.getField(request, "mUri");
        // Any fixed id works, because remove and query ignore which id they are given.
        return 7;
    }

    @Implementation
    protected int remove(long... ids) {
        removed = true;
        return ids.length;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        // The row always reports 40 of 100 bytes, which shows as 40 on the bar; once the download
        // is removed, the cursor is empty.
        if (!removed) cursor.addRow(new Object[] {status, 0, 40, 100});
        return cursor;
    }

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        return "application/vnd.android.package-archive";
    }
}
