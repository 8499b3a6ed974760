/*
 * Handles one intent at a time on the IntentService worker thread. setSound picks the public
 * directory for the sound type, opens the track through open, deletes MediaStore rows for an
 * earlier copy with the same file name, inserts a new flagged row, writes the bytes through copy
 * and makes the row the default. Any exception in that chain becomes the error broadcast and a
 * failure toast. The toast is posted to the main looper because the worker thread has no looper.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that sets a track as the default ringtone, notification sound or alarm
 * sound: it copies the track to public external storage, adds it to the MediaStore flagged for the
 * type and makes that row the default. The result is broadcast (RINGTONE_SET or ERROR) on the
 * {@link LocalBroadcastManager} and shown to the user in a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE_NAME = "com.jalvomex.nadadering.pubgoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = BASE_NAME + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = BASE_NAME + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = BASE_NAME + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = BASE_NAME + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = BASE_NAME + "ERROR";

    /**
     * Used for both connecting and reading, so a stalled download fails after ten seconds instead
     * of blocking the worker thread.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A live stream has no end, so it cannot be copied.
        if (!item.type.isLiveStream()) {
            try {
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        // For example, TYPE_ALARM selects the alarm-sound label; any type other than notification
        // or alarm is named a ringtone.
        int label = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound, getString(label));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's file name. For example, an asset uri sounds/bell.mp3 is saved
        // as bell.mp3, so copying the same track again matches the earlier row.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
        // From Android 10 the MediaStore places the file and the app writes it through the row.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The source is opened before any MediaStore change, so an unreachable track fails without
        // deleting the old copy.
        InputStream in = open(item, folder);

        // An earlier copy of the same file is replaced.
        Cursor old = scoped
                ? resolver.query(table, new String[] {BaseColumns._ID}, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {dirName + "/", name}, null)
                : resolver.query(table, new String[] {BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {file.getAbsolutePath()}, null);
        // Scoped storage matches the row by relative path, which the MediaStore stores with a
        // trailing slash, and by display name; older versions match the absolute path in DATA.
        // Every match is deleted.
        if (old != null) {
            while (old.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
            }
            old.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three documented types exactly one flag is true, which files the sound under
        // that picker; IS_MUSIC false keeps it out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (scoped) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            // Without scoped storage the app writes the file itself, then records its path in
            // DATA; mkdirs creates the public directory if it does not exist yet.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri row = resolver.insert(table, values);
        // Treating a refused insert as an IOException sends the error broadcast.
        if (row == null) {
            throw new IOException("Not added to the MediaStore: " + name);
        }
        if (scoped) {
            try {
                copy(in, resolver.openOutputStream(row));
            } catch (IOException e) {
                // A row left without bytes would be an empty sound, so it is removed before the
                // error is rethrown.
                resolver.delete(row, null, null);
                throw e;
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
    }

    /** The track's bytes: an asset (relative to the playlist's folder), a URL or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset root; for example, folder pack and uri
            // sounds/bell.mp3 open pack/sounds/bell.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        // Anything else is a local file, given either as a file: URI, whose path is extracted, or
        // as a plain path.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop; both streams are closed in
            // finally even when a read or write fails.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
