package util.audio;

// SKELETON (issue 5): replaced by the real class
public class SongList {
    public void add(Song song) { }
    public Song get(int i) { return null; }
    public int size() { return 0; }
}
