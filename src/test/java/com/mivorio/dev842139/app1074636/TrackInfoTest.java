/*
 * Checks the track-info dialog opened from a row's context menu. It covers tags read from a
 * bundled asset and kept across activity recreation, stats read from a live station, the
 * failed-lookup path once the remote host is stopped, and cancelling the progress dialog. Tags are
 * registered with Robolectric's MediaMetadataRetriever under a DataSource for the asset. Dialog id
 * 2 is read as the info dialog through the activity's managed dialogs.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import remotehost.RemoteHost;

/** The track-info dialog of a screen's row. */
public class TrackInfoTest extends ScreenTest {

    public TrackInfoTest(Kind kind) {
        super(kind);
    }


    @Before
    public void setUp() throws Exception {
        // Robolectric's assets share one file, so an asset is known by its offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private static String section(Dialog dialog, int textId) {
        // A section that is not visible reads as null, so a test can assert both its text and its
        // absence.
        TextView text = dialog.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTagsAndKeepsThemAcrossARotation() throws Exception {
        Screen screen = open();
        // Tags are registered under the asset's descriptor, start offset and length, which the
        // transform above turns into a key from the offset.
        try (AssetFileDescriptor asset = screen.activity.getAssets().openFd(kind.firstAsset)) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, screen.rows().get(0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        String title = screen.rows().get(0);
        screen.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        // Choosing the entry runs the lookup through a device run, after which the info dialog
        // must be showing.
        Dialog info = shadowOf(screen.activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(title, section(info, R.id.title_text));
        // Screens that don't show tags hide artist, album and year, and a bundled track never
        // shows station stats.
        String artist = kind.showsTags ? "The Tuners" : null;
        assertEquals(artist, section(info, R.id.artist_text));
        assertEquals(kind.showsTags ? "Sines" : null, section(info, R.id.album_text));
        assertEquals(kind.showsTags ? "2026" : null, section(info, R.id.year_text));
        assertEquals(null, section(info, R.id.shoutcast_text));

        // recreate replaces the activity, so the Screen's field is updated before the device
        // settles.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.device.run();
        // The system shows a managed dialog again after a rotation; Robolectric leaves that to us.
        screen.activity.showDialog(2);
        Dialog restored = shadowOf(screen.activity).getDialogById(2);
        // The restored dialog must be a new instance that still holds the title and artist.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(title, section(restored, R.id.title_text));
        assertEquals(artist, section(restored, R.id.artist_text));
    }

    @Test
    public void stationShowsItsStatsFromTheStation() throws Exception {
        Screen screen = open();
        // The connection to the station port is opened before the lookup and closed only after it.
        try (InputStream listener = new URL("http://localhost:" + RemoteHost.STATION_PORT + "/").openStream()) {
            screen.chooseFromContextMenu(kind.stationRow, R.string.audio_context_menu_track_info);
        }
        Dialog info = shadowOf(screen.activity).getDialogById(2);
        String stats = section(info, R.id.shoutcast_text);
        // The stats must start with the online status and report listener figures of 1 and 1 and a
        // bitrate of 64.
        assertTrue(stats, stats.startsWith(screen.activity.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.activity.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(stats, stats.contains(screen.activity.getString(R.string.metadata_bitrate, 64)));
        // The title is expected to end with the file name the station serves.
        assertTrue(section(info, R.id.title_text).endsWith("episode_1.wav"));
    }

    @Test
    public void failedLookupClosesTheProgressAndSaysSoOrShowsWhatIsKnown() {
        Screen screen = open();
        // The host is stopped before the lookup, so its requests cannot reach it.
        remoteHost.stop();
        screen.chooseFromContextMenu(kind.stationRow, R.string.audio_context_menu_track_info);
        // The progress dialog is removed (Robolectric's removeDialog forgets it without hiding it).
        assertNull(shadowOf(screen.activity).getDialogById(3));
        // The kind decides the outcome: a toast, or the info dialog with the row's own title and
        // no stats.
        if (kind.toastsFailedLookup) {
            assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } else {
            Dialog info = shadowOf(screen.activity).getDialogById(2);
            assertEquals(kind.tracks.get(kind.stationRow), section(info, R.id.title_text));
            assertNull(section(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        Screen screen = open();
        // pick rather than choose, so the device is not run and the progress dialog is still
        // showing to be cancelled.
        screen.pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        screen.device.run();
        // After the cancel and a run, neither the progress dialog nor the info dialog is held by
        // the activity, so the lookup never opened the info dialog.
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(shadowOf(screen.activity).getDialogById(2));
    }
}
