/*
 * Places two empty mp3 files in the Music folder of the shadow external storage, with durations
 * set only through the shadow metadata retriever. It checks that the AudioPlayer built by
 * NetworkAPI lists just the long one and plays it through the shadow MediaPlayer. The player is
 * finished whether the checks pass or fail.
 */
package util.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import info.androidhive.speechtotext.MainActivity;

import java.io.File;

import networking.NetworkAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class AudioPlayerTest
{
    @Test
    public void songOnStorageIsFoundAndPlayed() throws Exception
    {
        // the storage root as AudioPlayer names it, so the paths match those it scans
        File music = new File( new File( Environment.getExternalStorageDirectory(), "/" ), "Music" );
        music.mkdirs();
        File song = new File( music, "cruise.mp3" ), jingle = new File( music, "jingle.mp3" );
        song.createNewFile();
        jingle.createNewFile();
        // 200000 ms is 200 s, long enough to count as a song.
        ShadowMediaMetadataRetriever.addMetadata( song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000" );
        // 45 s or less is no song
        ShadowMediaMetadataRetriever.addMetadata( jingle.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "45000" );

        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).get();
        NetworkAPI api = new NetworkAPI( PreferenceManager.getDefaultSharedPreferences( activity ), activity );
        api.activity = activity;
        AudioPlayer player = api.player;
        try
        {
            long end = System.currentTimeMillis() + 5000;
            // The scan fills the list after the constructor returns; wait up to five seconds for a
            // first entry.
            while( player.songList.size() == 0 && System.currentTimeMillis() < end )
                Thread.sleep( 10 );
            // A further 200 ms lets the scan go on, so a listed jingle would show in the count.
            Thread.sleep( 200 );
            assertEquals( 1, player.songList.size() );
            Uri found = player.songList.get( 0 ).getUri();
            // Compared as File objects, which drop duplicate separators, so the file path and the
            // URI path match.
            assertEquals( new File( song.getPath() ), new File( found.getPath() ) );
            // Registers media info for the found URI with the shadow player, with the same 200000
            // ms duration.
            ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( found.toString() ), new ShadowMediaPlayer.MediaInfo( 200000, 0 ) );
            assertTrue( player.playTrack() );
            // Running the main looper's pending tasks lets the work queued by playTrack finish
            // before playing is checked.
            shadowOf( Looper.getMainLooper() ).idle();
            assertTrue( player.playing );
            assertTrue( player.mediaPlayer.isPlaying() );
        } finally
        {
            player.finish();
        }
    }
}
