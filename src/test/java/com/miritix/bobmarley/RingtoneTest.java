/*
 * Robolectric tests of setting a track as ringtone, notification or alarm sound from a screen's
 * context menu, and of SetRingtoneService on its own. setUp starts the server, mounts external
 * storage, grants the storage permission and builds Services. It then registers a local receiver
 * that records the action of every success or error broadcast in broadcasts. A test long-presses a
 * row with openMenu and taps an entry. assertSet then checks that the first broadcast is a success
 * and that the type's default sound is a copy of the source; other tests look for a toast and
 * expect no broadcast. The permission and write-settings tests give the system screens' answers
 * themselves, through shadows.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Both paths are relative to the working directory; assertSet compares each copy's length with
     * the file at one of them.
     */
    private static final String ASSETS = "src/main/assets/audio/";
    private static final String FILES = "stubs/radio/files/";

    /**
     * The field is set for each test instance, after Robolectric has created the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private RadioServer server;
    private Services services;

    @Before
    public void setUp() throws Exception {
        server = Services.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        services = new Services();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match as well as those
        // with none.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver must be registered after new Services(), whose constructor drops the
        // LocalBroadcastManager instance. Registered earlier, it would sit on an instance the app
        // no longer uses.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void setsAnAssetAsRingtone() {
        Audio540958 screen = open(Audio540958.class);
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, ASSETS + "first_light.wav");
    }

    @Test
    public void setsARemoteFileAsNotificationSound() {
        Audio541602 screen = open(Audio541602.class);
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, FILES + "night_market.wav");
    }

    @Test
    public void setsAnAssetAsAlarmSound() {
        Audio541602 screen = open(Audio541602.class);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, ASSETS + "evening_tide.wav");
    }

    /** Without the write-settings grant the system screen opens; its grant lets the flow go on. */
    @Test
    public void asksForWriteSettingsFirst() {
        // With the app op errored, Settings.System.canWrite reports false, so choosing an entry
        // first shows the explanation dialog.
        setCanWrite(false);
        Audio540958 screen = open(Audio540958.class);
        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen must start the settings screen for a result with this request code.
        assertEquals(50, settings.requestCode);

        // The grant is set before the result arrives, as the settings screen would leave it, so
        // the screen's recheck succeeds.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, FILES + "island_breeze.wav");
    }

    /** The storage permission is asked for; after a refusal the rationale comes first. */
    @Test
    public void asksForStorageThenExplains() {
        // Rationale is not yet flagged, so the first choice asks for the permission directly.
        shadowOf(app).denyPermissions(STORAGE);
        Audio541602 screen = open(Audio541602.class);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(screen, PackageManager.PERMISSION_DENIED);
        // After a refusal nothing reaches the service, so no broadcast is recorded.
        assertTrue(broadcasts.isEmpty());

        // With the rationale flag set, the next choice shows an explanation dialog before asking
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog rationale =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        // The positive button leads to a fresh request, which is now answered with a grant.
        answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, ASSETS + "evening_tide.wav");
    }

    @Test
    public void refusesLiveStreamsMissingStorageAndRingtonesWithoutPhone() {
        Audio540958 screen = open(Audio540958.class);
        // Row 3 of this screen is a live stream; the toast text is the refusal string filled in
        // with the sound type's name.
        choose(screen, 3, R.string.audio_context_menu_notification_sound);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound))));

        // Storage is mounted again afterwards so the later steps in this test are not refused for
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.alarm_sound))));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu opens while the device has a phone; the entry is tapped when it has none.
        int ringtone = openMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // The phone type is dropped only after the menu is open, so the entry is still listed when
        // it is tapped.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        tap(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Once the device has no phone, the ringtone entry is left out of the menu altogether, so
        // openMenu returns -1.
        assertEquals(-1, openMenu(screen, 0, R.string.audio_context_menu_ringtone));

        // Any work still queued is drained first, so an empty broadcasts list means no refusal
        // reached the service.
        services.run();
        assertTrue(broadcasts.isEmpty());
    }

    /** The service does not copy a live stream, and reports a remote file it can't fetch. */
    @Test
    public void serviceReportsStreamsAndMissingFiles() {
        // Both intents go straight to the service; neither the stream nor the missing remote file
        // can be copied.
        for (AudioItem item : new AudioItem[] {
                new AudioItem("http://radio.localhost/live", "Live", "", AudioItem.Type.STREAM),
                new AudioItem("http://radio.localhost/files/none.wav", "None", "", AudioItem.Type.URL)}) {
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        }
        services.run();
        // One error per intent, in order of delivery, and no success.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // The alarm default stays unset because neither item was installed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Answers the screen's pending storage request as the system's permission screen does. */
    private void answerStorageRequest(Activity screen, int result) {
        // Confirms the screen's pending request is for the storage permission before answering it.
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is set before delivering the result, so a later permission check by the screen
        // agrees with the result.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        // Robolectric records the permission request as an activity started for a result. The
        // answer therefore goes back through receiveResult, with the names and results in the
        // system's extras.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        services.run();
    }

    /** Settings.System.canWrite answers from the app op, as the write-settings screen sets it. */
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite report false, and MODE_ALLOWED makes it report true.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private <T extends Activity> T open(Class<T> type) {
        // services.launch returns only once the screen shows its list, so rows can be pressed at
        // once.
        return services.launch(type).get();
    }

    /** Long-presses the row; returns the place of the entry in its context menu, or -1. */
    private int openMenu(Activity screen, int position, int titleId) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and then running lays the row out; findViewHolderForAdapterPosition gives null
        // for a row that is not laid out.
        list.scrollToPosition(position);
        services.run();
        // The long press opens the context menu as an AlertDialog, which menu() finds as the
        // latest dialog.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListAdapter entries = menu().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their visible title, and the result is the entry's position
            // in the dialog's list.
            if (screen.getString(titleId).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static ListView menu() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Taps the entry of the open context menu. */
    private void tap(int index) {
        // The item click is sent with no view and with the position as its id; running afterwards
        // lets the resulting service work go ahead.
        menu().performItemClick(null, index, index);
        services.run();
    }

    private void choose(Activity screen, int position, int titleId) {
        tap(openMenu(screen, position, titleId));
    }

    /** The track's copy, in the type's folder, is the default sound of that type. */
    private void assertSet(int type, String folder, String source) {
        // Waits for any broadcast, and then requires the first one to be the success action.
        services.runUntil(() -> !broadcasts.isEmpty());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default sound's uri is looked up in the media store for its DATA column, the path of
        // the copied file.
        try (Cursor row = app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy must sit in a folder named after the type's directory and match the
            // source's byte length.
            assertEquals(folder, copy.getParentFile().getName());
            assertEquals(new File(source).length(), copy.length());
        }
    }
}
