/*
 * Records the PCM each MorseCodePlayer writes to the shadow AudioTrack and reduces it to one
 * character per unit, sounding or silent. This checks the timing of letters, letter gaps and word
 * gaps.
 */
package util.audio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith( RobolectricTestRunner.class )
public class MorseCodePlayerTest
{
    @Test
    public void textsBecomeTonesAndSilences() throws Exception
    {
        List<byte[]> written = new ArrayList<byte[]>();
        // Synchronised because the listener may run on the players' threads while the test thread
        // reads the list.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = ( track, data, format ) -> {
            synchronized( written ) { written.add( data ); }
        };
        ShadowAudioTrack.addAudioDataListener( listener );
        // a navaid identifier, the same letters as ground-school dots and dashes, and two words
        String[] texts = { "AN", ".- -.", "e t" };
        for( String text : texts )
            new MorseCodePlayer( RuntimeEnvironment.getApplication(), text ).execute();
        long end = System.currentTimeMillis() + 10000;
        while( written.size() < texts.length && System.currentTimeMillis() < end )
            Thread.sleep( 10 );
        ShadowAudioTrack.removeAudioDataListener( listener );

        // Traced for "AN": A is dot, gap, dash (10111), three silent units separate letters (000),
        // N is dash, gap, dot (11101). In "e t" the space is seven silent units between 1 and 111.
        String[] expected = { "1011100011101", "1011100011101", "10000000111" };
        for( int i = 0; i < texts.length; i++ )
            assertEquals( texts[i], expected[i], units( written.get( i ) ) );
    }

    /** One character per 60 ms unit of 16 bit samples: 1 when any sample sounds. */
    static String units( byte[] pcm )
    {
        StringBuilder units = new StringBuilder();
        // Two bytes per 16-bit sample.
        int unitBytes = MorseCodePlayer.UNIT_SAMPLES * 2;
        for( int u = 0; u * unitBytes < pcm.length; u++ )
        {
            char c = '0';
            for( int b = u * unitBytes; b < (u + 1) * unitBytes; b++ )
                if( pcm[b] != 0 ) c = '1';
            units.append( c );
        }
        return units.toString();
    }
}
