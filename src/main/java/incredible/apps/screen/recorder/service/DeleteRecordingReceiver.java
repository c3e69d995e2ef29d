package incredible.apps.screen.recorder.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.vtrim.FileUtils;

import java.io.File;

/**
 * Delete action of the "captured" notification: the intent data is the item's uri and the extra
 * "id" its key in the recordings index.
 */
public class DeleteRecordingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        String id = intent.getStringExtra("id");
        boolean deleted = false;
        if (uri != null) {
            try {
                // Counts as deleted only when exactly one row is removed; zero rows means nothing
                // was deleted.
                deleted = context.getContentResolver().delete(uri, null, null) == 1;
            } catch (Exception e) {
                // Not deletable through the resolver (e.g. a file: uri): delete by path.
                String path = FileUtils.getPath(context, uri);
                deleted = path != null && new File(path).delete();
            }
        }
        if (deleted) {
            // init comes first because the receiver can run with no activity having set up the
            // helper.
            FileHelper.init(context);
            // The index entry goes only when the file is gone, so the list keeps matching what is
            // stored.
            FileHelper.getInstance().removeEntryFromJsonFile(id);
            Logger.i("Deleted recording.");
        } else {
            Logger.e("Error deleting recording.");
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RecordingSession.NOTIFICATION_ID);
    }
}
