package util.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

/**
 * Plays a text as Morse tones. A text of dots and dashes plays as it stands (one space between
 * letters, two or a "/" between words); letters and digits go through the Morse alphabet. Timing
 * in units: dot 1, dash 3, gap inside a letter 1, between letters 3, between words 7.
 */
public class MorseCodePlayer extends AsyncTask<Void, Void, Void>
{
    static final int SAMPLE_RATE = 8000;
    static final int UNIT_SAMPLES = SAMPLE_RATE * 60 / 1000; // 60 ms, 20 words a minute
    static final double TONE_HZ = 700;
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static final String[] CODES = { ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-",
            ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--",
            "--..", "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----." };

    // The player that may sound now; cancelPlayback clears it and the playing task stops.
    private static volatile MorseCodePlayer current;
    private final String text;

    public MorseCodePlayer( Context context, String text )
    {
        this.text = text;
    }

    public static void cancelPlayback()
    {
        current = null;
    }

    /**
     * One character per unit: '1' tone, '0' silence.
     */
    String units()
    {
        StringBuilder morse = new StringBuilder();
        for( char c : text.toUpperCase().toCharArray() )
        {
            int i = LETTERS.indexOf( c );
            if( i >= 0 ) morse.append( CODES[i] ).append( ' ' );
            else if( Character.isWhitespace( c ) ) morse.append( ' ' );
            else if( c == '.' || c == '-' || c == '/' ) morse.append( c );
        }
        StringBuilder units = new StringBuilder();
        int spaces = 0;
        boolean slash = false;
        for( char c : morse.toString().toCharArray() )
        {
            if( c == ' ' ) spaces++;
            else if( c == '/' ) slash = true;
            else
            {
                if( units.length() > 0 )
                    units.append( slash || spaces > 1 ? "0000000" : spaces == 1 ? "000" : "0" );
                units.append( c == '.' ? "1" : "111" );
                spaces = 0;
                slash = false;
            }
        }
        return units.toString();
    }

    @Override
    protected Void doInBackground( Void... params )
    {
        current = this;
        String units = units();
        if( units.length() == 0 ) return null;
        // 16 bit little-endian PCM, mono: a sine for each tone unit, zeros for each silent one.
        byte[] pcm = new byte[units.length() * UNIT_SAMPLES * 2];
        for( int n = 0; n < units.length() * UNIT_SAMPLES; n++ )
            if( units.charAt( n / UNIT_SAMPLES ) == '1' )
            {
                short s = (short) (Math.sin( 2 * Math.PI * TONE_HZ * n / SAMPLE_RATE ) * 16000);
                pcm[2 * n] = (byte) s;
                pcm[2 * n + 1] = (byte) (s >> 8);
            }
        AudioTrack track = new AudioTrack( AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC );
        try
        {
            track.write( pcm, 0, pcm.length );
            track.play();
            int frames = pcm.length / 2;
            long end = System.currentTimeMillis() + frames * 1000L / SAMPLE_RATE + 1000;
            while( current == this && track.getPlaybackHeadPosition() < frames && System.currentTimeMillis() < end )
                Thread.sleep( 10 );
            track.stop();
        } catch( Exception e )
        {
            e.printStackTrace();
        } finally
        {
            track.release();
        }
        return null;
    }
}
