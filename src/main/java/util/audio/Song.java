package util.audio;

import android.net.Uri;

// SKELETON (issue 5): replaced by the real class
public class Song {
    public Song(String title, String artist, String path) { }
    public Uri getID() { return null; }
}
