package util.audio;

import java.util.ArrayList;

/**
 * Filled by AudioPlayer's scanning thread while playback reads it, so every access is synchronized.
 */
public class SongList
{
    private final ArrayList<Song> songs = new ArrayList<Song>();

    public synchronized void add( Song song )
    {
        songs.add( song );
    }

    /**
     * Returns null for an index outside the list, also while the list is empty.
     */
    public synchronized Song get( int i )
    {
        if( i < 0 || i >= songs.size() ) return null;
        return songs.get( i );
    }

    public synchronized int size()
    {
        return songs.size();
    }
}
