/*
 * The extras are read on the IntentService worker thread, which handles one intent at a time. It
 * checks external storage and the track's media type, opens the track, and writes it into the
 * media store in one of two ways depending on the API level. Only after a media store entry exists
 * is it made the system default. Every failure sends a single ERROR broadcast whose message names
 * the sound type, and RINGTONE_SET is sent only on success.
 */
package com.briritra.hazemsadeer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that sets one track as the ringtone, notification or alarm sound. It adds the
 * track (an asset of the playlist's folder, or a file from its URL) to the media store in the shared folder
 * for that sound type, makes it the default for the type, and answers with a local
 * broadcast: RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    // extras
    public static final String AUDIO_ITEM = "com.briritra.hazemsadeer.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.briritra.hazemsadeer.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_TYPE";
    public static final String ERROR_MESSAGE = "com.briritra.hazemsadeer.SetRingtoneService.ERROR_MESSAGE";

    // broadcasts
    public static final String RINGTONE_SET = "com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.briritra.hazemsadeer.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Resolved first because every error message below names the sound type.
        String typeName = getString(getTypeNameRes(type));

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        // A live stream has no fixed file to copy into the media store.
        if (item.mediaType.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }

        // add the track to the media store in the shared folder for its sound type: from Android 10
        // on its bytes are written through the new entry, before that it is copied to a file first
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // MimeTypeMap gives null for an unknown extension, and the column is then stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Kept false so the track shows up only as a sound, not among music.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri newUri;
        // try-with-resources closes the track stream on every path, including the early error
        // returns.
        try (InputStream in = openTrack(item, folder)) {
            // DISPLAY_NAME and RELATIVE_PATH exist from Android 10; the entry must be inserted
            // first so that its output stream can be opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert writes nothing and falls through to the null check below.
                if (newUri != null) {
                    copy(in, getContentResolver().openOutputStream(newUri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), name);
                file.getParentFile().mkdirs();
                // FileOutputStream replaces any earlier file of the same name in that folder.
                copy(in, new FileOutputStream(file));
                // DATA points the new media store entry at the file just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            sendError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        // Reached on the Android 10 path when insert returned null, or on the older path when the
        // insert after the copy failed.
        if (newUri == null) {
            sendError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }

        // Makes the new entry the default sound of the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
    }

    /**
     * An asset is named by the playlist folder and the item uri ("audio" and "one.mp3" give
     * "audio/one.mp3"; a null or empty folder leaves the uri as it is). Any other track is a file
     * read from its URL (a remote file, or a file: URL).
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        return new URL(item.uri).openStream();
    }

    /** Copies the whole stream and closes the output; the caller closes the input. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // 8 KB chunks; the loop ends only at end of stream, so the whole track is copied.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Notification and alarm have their own shared folders; any other type value, ringtone
     * included, goes to the Ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Uses the same three-way split as getDirectory, so a type's folder and its name always agree.
     */
    private static int getTypeNameRes(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app.
     */
    private void sendError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
