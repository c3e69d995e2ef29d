/*
 * Screen that trims a chosen video and saves the copy under the public Movies directory. onCreate
 * resolves the video path, reads its duration and configures the HgLVideoTrimmer view; the save
 * button starts the trim. While trimming, a handler runnable polls the output file size every 100
 * ms to drive a progress dialog. The running flag, set by onTrimStarted and cleared by getResult
 * or onError, starts and stops that polling. A successful result opens the player on the new file.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import incredible.apps.screen.recorder.vtrim.FileUtils;
import incredible.apps.screen.recorder.vtrim.HgLVideoTrimmer;

import java.io.File;

public class TrimmerActivity extends ParentActivity {
    private HgLVideoTrimmer trimmer;
    private ProgressDialog mDialog;
    private File outputFile;
    private long startTime = 0;
    private long expectedSize = 0;
    private Handler mhHandler = new Handler();
    /**
     * Progress is counted in thousands of bytes, matching the max set in onTrimStarted; for
     * example, a 2,500,000-byte output reads as 2500. The runnable keeps re-posting itself while
     * running is set, even before the file exists. Once running is cleared it fills the bar to the
     * expected size, shows the finishing text and stops.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            if (running && outputFile != null && outputFile.exists()) {
                int value = (int) outputFile.length();
                int progress = value / 1000;
                String message = "~" + HgLVideoTrimmer.humanReadableByteCount(value, false) +
                        "/" + HgLVideoTrimmer.humanReadableByteCount(expectedSize, false);
                mDialog.setProgress(progress, message);
                mhHandler.postDelayed(mRunnable, 100);
            } else {
                if (!running) {
                    mDialog.setProgress((int) (expectedSize / 1000), getString(R.string.progress_finishing));
                }else{
                    mhHandler.postDelayed(mRunnable, 100);
                }
            }
        }
    };
    /**
     * Shared by the trim callbacks and the polling runnable; only clearing it ends the polling
     * loop.
     */
    private boolean running = false;
    private long duration;

    @Override
    public void onBackPressed() {
        // When the screen was opened from a notification, back first starts MainActivity with
        // CLEAR_TOP, so the user lands in the app.
        if (getIntent().hasExtra("edit_from_notification")) {
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        trimmer = (HgLVideoTrimmer) findViewById(R.id.timeLine);
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMessage(getString(R.string.progress_saving));
        mDialog.setCancelable(false);
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trimmer.onSaveRequested();
            }
        });
        Intent extraIntent = getIntent();
        String path = FileUtils.getPath(getApplicationContext(),extraIntent.getData());

        // The duration comes from the file's metadata in milliseconds. If reading it fails,
        // duration stays 0 and the trimmer is given a maximum of 0.
        if (duration == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ex){
                ex.printStackTrace();
            } finally {
                // release() declares IOException on newer SDKs.
                try {
                    retriever.release();
                } catch (java.io.IOException ignored) {
                }
            }
        }

        trimmer.setMaxDuration((int) duration);
        // Trimmed files go to the ScreenRecordingHD folder inside the public Movies directory.
        trimmer.setDestinationPath(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES) + File.separator + "ScreenRecordingHD" + File.separator);

        trimmer.setVideoURI(Uri.fromFile(new File(path)));
        trimmer.setVideoInformationVisibility(true);
        trimmer.setOnTrimVideoListener(new HgLVideoTrimmer.OnTrimVideoListener() {
            @Override
            public void onTrimStarted(long size, long expected, String outputPath) {
                // The output file and expected size are stored first because the runnable posted
                // below reads them on its first pass.
                outputFile = new File(outputPath);
                Log.e("OnTrim", "onTrimStarted");
                running = true;
                expectedSize = expected;
                startTime = System.currentTimeMillis();
                mDialog.setProgress(0);
                // The dialog's max uses the same thousand-byte units as the polled progress.
                mDialog.setMax((int) (expectedSize / 1000));
                mhHandler.postDelayed(mRunnable, 100);
                // The dialog is shown through runOnUiThread so this callback can arrive off the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.show();
                    }
                });
            }

            @Override
            public void onError(String message) {
                Log.e("OnTrim", "onError");
                // Clearing running stops the polling loop, as after a result.
                running = false;
                mDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(TrimmerActivity.this)
                                .setTitle(R.string.alert_title_failure)
                                .setMessage(getString(R.string.alert_msg_save_error_convert))
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    }
                });

            }

            @Override
            public void getResult(final Uri uri, long time) {
                // Clearing running lets the runnable set the final progress and stop re-posting
                // before the dialog is dismissed and the player opens.
                running = false;
                Log.e("Millisecond Diff", (System.currentTimeMillis() - startTime) + " in " + time);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        startActivity(new Intent(TrimmerActivity.this, VideoPlayerActivity.class).setData(uri));
                    }
                });
            }

            @Override
            public void cancelAction() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The trim is cancelled, its polling stopped and the trimmer released before the activity
        // goes away, so no trim outlives the screen.
        mhHandler.removeCallbacks(mRunnable);
        if (trimmer != null) {
            trimmer.onCancel();
            trimmer.destroy();
        }
        super.onDestroy();
    }

    protected void onSave() {
    }
}
