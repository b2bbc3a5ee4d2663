/*
 * Holds a song's title, artist and file path; getUri builds a file Uri from that path.
 */
package util.audio;

import android.net.Uri;

import java.io.File;

public class Song
{
    String title, artist, path;

    public Song( String title, String artist, String path )
    {
        this.title = title;
        this.artist = artist;
        this.path = path;
    }

    /**
     * The file's Uri, as MediaPlayer.setDataSource takes it.
     */
    public Uri getUri()
    {
        return Uri.fromFile( new File( path ) );
    }
}
