package dranofen.mapbrowser.audio;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;

import dranofen.mapbrowser.MainActivity;
import dranofen.mapbrowser.Settings;
import dranofen.mapbrowser.db.SqlAdapter;
import dranofen.mapbrowser.utils.Utilities;

/**
 * Plays the audio files found near the marker one after another and records new ones. The player
 * panel of MainActivity is shown, hidden and captioned through the "pbPlayer" and "pbText"
 * broadcasts.
 */
public class TNAudioManager implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    private static final String LOG_TAG = "TNAudioManager";
    MainActivity main;
    private MediaPlayer mp;
    private MediaRecorder recorder = null;
    private File audioFile = null;
    private String date;
    // path of the file loaded into mp, null while nothing is loaded
    private String curPath = null;
    // set only by pausePlayFile, so continuePlayFile resumes only what it paused
    private boolean isPaused = false;
    // true once the loaded file has played to its end
    private boolean isDone = true;
    public boolean isRecording = false;
    public ContentValues cv_record = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TNAudioManager(MainActivity m) {
        this.main = m;
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
    }

    public MediaPlayer getMP() {
        return mp;
    }

    public boolean isFilePlaying() {
        try {
            return mp.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void playFile(String path) throws IOException, IllegalStateException {
        mp.reset();
        curPath = null;
        isPaused = false;
        mp.setDataSource(path);
        mp.prepare();
        curPath = path;
        isDone = false;
        mp.start();
        sendPlayer("play", "MainActivity");
        updateProgressBar();
    }

    public void stopPlayFile() throws IOException, IllegalStateException {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mp.reset();
        curPath = null;
        isPaused = false;
        sendPlayer("stop", "MainActivity");
    }

    public void pausePlayFile() throws IOException, IllegalStateException {
        if (isFilePlaying()) {
            mp.pause();
            isPaused = true;
            sendPlayer("pause", "pause");
        }
    }

    public void continuePlayFile() throws IOException, IllegalStateException {
        if (isPaused) {
            isPaused = false;
            mp.start();
            sendPlayer("pause", "play");
        }
    }

    /**
     * Plays the first not yet played audio file near the marker and marks it played (status 2).
     * Returns false when nothing is left.
     */
    public synchronized boolean playNext() throws IOException, IllegalStateException {
        SqlAdapter sa = new SqlAdapter();
        Cursor cursor = sa.getSelectedAudio();
        if (cursor == null)
            return false;
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int cat = cursor.getInt(cursor.getColumnIndex("category"));
        String filename = cursor.getString(cursor.getColumnIndex("filename"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        cursor.close();
        // category 1 are the user's own records
        File dir = (cat == 1) ? Settings.local_audio_dir : Settings.local_objects_dir;
        sa.updateRow("objects", "status", "2", "_id", new String[]{String.valueOf(id)});
        main.displayObjects.changeDisplayedOverlayItem(cat, filename, "played");
        playFile(dir.getPath() + "/" + filename);
        Intent inText = new Intent("pbText");
        inText.putExtra("element", "player");
        inText.putExtra("text", (title == null || title.equals("")) ? filename : title);
        main.sendBroadcast(inText);
        return true;
    }

    /**
     * Plays the current file again from its start.
     */
    public void playRewind() {
        if (curPath != null) {
            try {
                playFile(curPath);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void GetAudioThread() {
        Thread audioThread = new Thread(new Runnable() {
            public void run() {
                GetAudio();
            }
        }, "audio Thread");
        audioThread.start();
    }

    /**
     * Starts the next file near the marker unless one is loaded and not finished (playing or
     * paused); when nothing is left the player is hidden and the track manager may move on.
     */
    private synchronized void GetAudio() {
        if (curPath != null && !isDone)
            return;
        try {
            if (!playNext()) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                sendPlayer("stop", "MainActivity");
                main.trackManager.audioNextTrack = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void updateProgressBar() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (curPath == null)
                return;
            try {
                int total = mp.getDuration();
                int current = mp.getCurrentPosition();
                MainActivity.songTotalDurationLabel.setText(milliSecondsToTimer(total));
                MainActivity.songCurrentDurationLabel.setText(milliSecondsToTimer(current));
                MainActivity.songSeekBar.setMax(total);
                MainActivity.songSeekBar.setProgress(current);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.getMessage();
            }
            mHandler.postDelayed(this, 100);
        }
    };

    // 75000 ms gives "1:15"
    private String milliSecondsToTimer(long ms) {
        long sec = ms / 1000;
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    private void sendPlayer(String key, String value) {
        Intent inPlayer = new Intent("pbPlayer");
        inPlayer.putExtra(key, value);
        main.sendBroadcast(inPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        isDone = true;
        sendPlayer("pause", "pause");
        GetAudio();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            if (curPath != null)
                mp.seekTo(seekBar.getProgress());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        updateProgressBar();
    }

    public void setDate(String dt) {
        this.date = dt;
    }

    public File getAudioFile() {
        return audioFile;
    }

    /**
     * Records from the microphone into Settings.local_audio_dir, at most Settings.record_duration
     * ms. The file is named from the marker's location and the date given to setDate.
     */
    public void StartRecording() throws IllegalStateException {
        String name = Utilities.getFileName(String.valueOf(MainActivity.cur_location.getLatitude()),
                String.valueOf(MainActivity.cur_location.getLongitude()), date, "." + Settings.audio_format);
        audioFile = new File(Settings.local_audio_dir, name);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setMaxDuration(Settings.record_duration);
        recorder.setOutputFile(audioFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.d(LOG_TAG, "prepare failed " + e.getMessage());
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        isRecording = true;
    }

    public void StopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded, or the recorder stopped itself at the maximum duration
                Log.d(LOG_TAG, "stop " + e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
        isRecording = false;
    }

    /**
     * Returns the size in bytes of the recorded file.
     */
    public long FinalizeRecord() {
        return audioFile.length();
    }
}
