/*
 * Plays mp3 music found on external storage and drains a queue of radio messages, speaking them,
 * logging them or forwarding them to a simulator. The constructor starts a background scan that
 * fills songList, and the track methods drive mediaPlayer, whose async prepare and completion
 * listeners set playing and advance tracks. run loops over readMessages, which waits up to a
 * second, takes a batch from messages and routes each one through play, dataCollector or
 * sendToSim. mediaPlayer is shared by the music and the squelch sound, so playSquelch saves the
 * song position in resumeFrom and resumeTrack later re-prepares the song at that position. White
 * noise uses its own noisePlayer, and the lastSquelch timestamp suppresses noise and messages
 * shortly after a squelch.
 */
package util.audio;

import activities.fragments.styles.RadarMapFragment;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;

import info.androidhive.speechtotext.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.Base64;
import util.FinalBool;
import util.KeyValuePair;
import util.MessageQueue;
import util.PlaneData;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Runs as its own thread; run keeps calling readMessages until finish clears run, while the track
 * methods and media listeners act on the same fields from other threads.
 */
public class AudioPlayer extends Thread
{
    /**
     * Set true only in onPrepared once a track has started; pausing leaves it true, so it means a
     * track is loaded in mediaPlayer rather than that sound is playing.
     */
    public boolean playing;
    /**
     * Index into songList, wrapped to the other end by nextTrack and backTrack.
     */
    int songID;
    SongList songList;
    MessageQueue messages;
    boolean run, squelchActive;
    boolean frequencyChanged = false;
    MediaPlayer mediaPlayer, noisePlayer;
    /**
     * Position in milliseconds to seek to on the next prepare; zero means start from the
     * beginning, and onPrepared resets it to zero once used.
     */
    int resumeFrom;
    /**
     * userPaused blocks automatic resumes and track changes until playTrack is called; hadFreq
     * holds the last value passed to playWhiteNoise so that only changes act.
     */
    boolean userPaused, noiseActive, hadFreq;
    /**
     * Time of the last squelch in epoch milliseconds; noise is suppressed for 5000 ms after it and
     * messages for 3000 ms.
     */
    long lastSquelch;
    /**
     * Built lazily by fixSpeech and left null while trainedWordsv2 has no names, so the build is
     * tried again on the next call.
     */
    ArrayList<KeyValuePair> speechFixes;

    public AudioPlayer()
    {
        messages = new MessageQueue();
        run = true;
        mediaPlayer = new MediaPlayer();
        noisePlayer = new MediaPlayer();
        // Returns at once because the scan runs on its own thread, so songList may still be empty
        // or growing when playTrack first runs.
        getSongList();
    }

    private void getSongList()
    {
        songList = new SongList();
        final File root = new File( Environment.getExternalStorageDirectory(), "/" );
        new Thread()
        {
            public void run()
            {
                findSongs( root );
            }
        }.start();
    }

    /**
     * Depth-first recursive scan; listFiles returns null for unreadable or non-directory entries,
     * which ends that branch. A file matches when ".mp3" appears anywhere in its absolute path.
     */
    public void findSongs( File root )
    {
        File[] files = root.listFiles();
        if( files == null ) return;
        for( File f : files )
        {
            if( f.isDirectory() )
                findSongs( f );
            else if( f.getAbsoluteFile().toString().contains( ".mp3" ) )
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                {
                    retriever.setDataSource( f.getAbsolutePath() );

                    String time = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
                    int duration = 0;
                    // Duration metadata is in milliseconds; when it is missing the value stays 0
                    // and the file is skipped.
                    if( time != null )
                        duration = Integer.parseInt( time );
                    if( duration > 45000 ) // only songs with a length over 45 seconds
                    {
                        String songName = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
                        String artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
                        // Falls back to the file name with ".mp3" removed when the title tag is
                        // missing.
                        if( songName == null )
                            songName = f.getName().replace( ".mp3", "" );

                        songList.add( new Song( songName, artist, f.getAbsoluteFile().toString() ) );
                    }
                } catch( Exception ex )
                {
                    // A failure while reading one file's metadata skips only that file.
                    ex.printStackTrace();
                } finally
                {
                    try
                    {
                        // Release runs in finally, so the retriever is freed whether or not the
                        // file was added.
                        retriever.release();
                    } catch( IOException e )
                    {
                    }
                }
            }
        }
    }

    /**
     * Returns false only when there is no song at songID. After a user pause with a saved
     * position, it clears playing and recurses so the track is re-prepared and seeks to
     * resumeFrom. Because userpauseTrack always saves the current position, almost every user
     * pause takes that path. Otherwise a loaded track is restarted, or a new one is prepared
     * asynchronously.
     */
    public boolean playTrack()
    {
        if( userPaused )
        {
            userPaused = false;
            if( resumeFrom > 0 )
            {
                playing = false;
                return playTrack();
            } else if( playing )
                mediaPlayer.start();

            return true;
        }

        if( !playing )
        {
            try
            {
                Song song = songList.get( songID );
                if( song == null ) return false;
                // Reset returns the player to idle so setDataSource is allowed after a previous
                // song or the squelch sound.
                mediaPlayer.reset();
                mediaPlayer.setDataSource( NetworkAPI.api.activity.getApplicationContext(), song.getUri() );
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(
                        new MediaPlayer.OnPreparedListener()
                        {
                            public void onPrepared( MediaPlayer mp )
                            {
                                if( resumeFrom > 0 )
                                {
                                    mediaPlayer.seekTo( resumeFrom );
                                    resumeFrom = 0;
                                }
                                mediaPlayer.start();
                                playing = true;
                            }
                        } );
                // This listener replaces the one playSquelch installs, so a finished song advances
                // through nextTrack.
                mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion( MediaPlayer mp )
                    {
                        nextTrack();
                    }
                } );
            } catch( IOException e )
            {
                e.printStackTrace();
            }
        } else
            mediaPlayer.start();
        return true;
    }

    /**
     * Saves the position even when nothing is playing; the flag then routes the next playTrack
     * through the resume path.
     */
    public void userpauseTrack()
    {
        userPaused = true;
        resumeFrom = mediaPlayer.getCurrentPosition();
        if( playing && mediaPlayer.isPlaying() )
            mediaPlayer.pause();
    }

    /**
     * Pauses without setting userPaused so resumeTrack can restart the song, and raises rSignal
     * until resumeTrack lowers it.
     */
    public void pauseTrack()
    {
        NetworkAPI.api.rSignal( true );
        if( playing && mediaPlayer.isPlaying() )
            mediaPlayer.pause();
    }

    public void resumeTrack()
    {
        NetworkAPI.api.rSignal( false );
        if( userPaused )
            return;

        // A saved position, for example one left by playSquelch after it took over mediaPlayer,
        // means the song has to be loaded again and seeked to.
        if( resumeFrom > 0 )
        {
            playing = false;
            playTrack();
        } else if( playing )
            mediaPlayer.start();
    }

    /**
     * Wraps to the first song; for example, with 5 songs and songID 4, the next index is 5, which
     * becomes 0.
     */
    public void nextTrack()
    {
        if( userPaused ) return;
        if( playing ) mediaPlayer.reset();
        playing = false;
        songID++;
        if( songID >= songList.size() ) songID = 0;
        playTrack();
    }

    /**
     * More than 10000 ms into a song restarts that song; otherwise it steps to the previous one
     * and wraps to the last. For example, at 12000 ms the same songID is replayed, and at 4000 ms
     * songID drops by one.
     */
    public void backTrack()
    {
        if( userPaused ) return;
        if( playing )
        {
            int currentTime = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            playing = false;
            if( currentTime > 10000 )
            {
                playTrack();
                return;
            }
        }
        songID--;
        if( songID < 0 ) songID = songList.size() - 1;
        playTrack();
    }

    /**
     * Exceptions from readMessages are swallowed so the loop keeps going until finish sets run to
     * false.
     */
    public void run()
    {
        System.out.println( "Audio started" );
        setName( "AudioPlayer Thread" );
        while( run )
        {
            try
            {
                readMessages();
            } catch( Exception ex )
            {
            }
        }
        System.out.println( "Audio stopped" );
    }

    /**
     * The message is picked up by the next readMessages pass on this thread.
     */
    public void addMessage( JSONArray message )
    {
        messages.addMessage( message );
    }

    /**
     * Drops queued messages other than ACARS and stops the voice player before interrupting; an
     * interrupt during the wait in readMessages is printed and the loop continues.
     */
    public void interrupt()
    {
        messages.clearNotAcars();

        NetworkAPI.api.planeData.voicePlayer.stop();
        super.interrupt();
    }

    /**
     * Setting frequencyChanged makes readMessages abandon the rest of its current batch; the
     * squelch sound is played only in stand-alone or local audio mode.
     */
    public void newFrequency()
    {
        messages.clearNotAcars();
        frequencyChanged = true;
        System.out.println( "freq change" );
        if( NetworkAPI.api.standAloneMode || PlaneData.localAudio )
            playSquelch();
    }

    /**
     * Replaces whole words using the trained "say" values, then "2" becomes "to" and "4" becomes
     * "for", applied last. For example, "a 4 4 b" is doubled to "a  4  4  b", and both matches
     * become "a  for  for  b"; without the doubling the shared space would let only the first "4"
     * match. A trailing word is handled separately: "turn 4" becomes "turn  for ".
     */
    public String fixSpeech( String text )
    {
        if( speechFixes == null )
        {
            String[] keys = JSONObject.getNames( NetworkAPI.api.trainedWordsv2 );
            if( keys != null )
            {
                speechFixes = new ArrayList<KeyValuePair>();
                for( String key : keys )
                {
                    if( NetworkAPI.api.trainedWordsv2.getJSONObject( key ).has( "say" ) )
                    {
                        String say = NetworkAPI.api.trainedWordsv2.getJSONObject( key ).getString( "say" );
                        speechFixes.add( new KeyValuePair( key, say ) );
                    }
                }
                speechFixes.add( new KeyValuePair( "2", "to" ) );
                speechFixes.add( new KeyValuePair( "4", "for" ) );
            }
        }
        // we pad every space with another space to allow for multiple numbers back to back
        text = text.replace( " ", "  " );
        if( speechFixes != null )
        {
            for( KeyValuePair kvp : speechFixes )
            {
                // we make sure there is a space before and after our value to replace. this is to make sure
                // we translate full words and not parts of other words.
                text = text.replace( " " + kvp.getKey() + " ", " " + kvp.getValue() + " " );
                if( text.endsWith( " " + kvp.getKey() ) ) // take care of end of string
                    text = text.substring( 0, text.length() - kvp.getKey().toString().length() ) + kvp.getValue() + " ";

            }
        }
        return text;
    }

    /**
     * wait(1000) releases this monitor and paces the loop at up to one second per batch. A
     * frequency change aborts the rest of the current batch, and the flag is cleared as each batch
     * is taken; a message that throws is skipped.
     */
    public synchronized void readMessages() throws Exception
    {
        try
        {
            // The method is synchronized, so this wait releases the monitor and returns after one
            // second or when notified.
            wait( 1000 );
        } catch( InterruptedException e )
        {
            e.printStackTrace();
        }

        // Returns before taking a batch, so queued messages wait until these objects exist.
        if( NetworkAPI.api == null || NetworkAPI.api.planeData == null || NetworkAPI.api.dataCollector == null )
            return;
        // Cleared before the batch is taken so that only a change arriving during this batch
        // aborts it.
        frequencyChanged = false;
        ArrayList<JSONObject> message = messages.get();
        for( JSONObject jm : message )
            if( frequencyChanged ) break;
            else try
            {
                // Holds every message while broadcastLit is set, checking once per second.
                try
                {
                    while( NetworkAPI.api.broadcastLit ) wait( 1000 );
                } catch( InterruptedException e )
                {
                    e.printStackTrace();
                }

                if( jm.has( "m" ) )
                {
                    // Without radio power the message is dropped, not kept for later.
                    if( !NetworkAPI.api.radioHasPower ) continue;
                    String id = "unknown";
                    if( jm.has( "i" ) ) id = jm.getString( "i" );
                    String text = jm.getString( "m" );
                    // Id "0000" is our own transmission: it is logged without being spoken, unless
                    // the simulator has been seen and audio is not local, in which case it falls
                    // through to play.
                    if( id.equals( "0000" ) && !(PlaneData.seenSimulator && !PlaneData.localAudio) )
                    {
                        if( !jm.getString( "m" ).equals( "pshhs" ) )
                        {
                            // Strips the 7-character "atchelp" prefix before logging.
                            if( text.startsWith( "atchelp" ) )
                                text = text.substring( 7 );
                            if( PlaneData.seenSimulator )
                                NetworkAPI.api.receiver.sendToSim( jm.toString() );
                            // With local audio the raw text is logged; otherwise it is first
                            // rewritten by fixSpeech.
                            NetworkAPI.api.dataCollector.addMessage( PlaneData.localAudio ? text : fixSpeech( text ) );
                        }
                        continue; /* don't speak it if it's from ourselves */
                    }
                    // Range defaults to 10 when the message has no "r" field.
                    double range = 10;
                    if( jm.has( "r" ) )
                        range = jm.getDouble( "r" );
                    play( id, jm.getString( "m" ), range );

                    if( PlaneData.seenSimulator && !id.equals( "0000" )
                            && PlaneData.localAudio && NetworkAPI.api.radioHasPower )
                    {

                        // After local playback the message is sent to the simulator with the same
                        // "quietatchelp" prefix that play treats as display-only.
                        jm.put( "m", "quietatchelp" + jm.getString( "m" ) );
                        NetworkAPI.api.receiver.sendToSim( jm.toString() );
                    }
                } else
                {
                    // Messages without "m" are only forwarded, and only once the simulator has
                    // been seen.
                    if( PlaneData.seenSimulator )
                        NetworkAPI.api.receiver.sendToSim( jm.toString() );
                }
            } catch( Exception e )
            {
                // The catch is per message, so one bad message does not end the batch.
                e.printStackTrace();
            }
    }

    /**
     * Calling with true while noise is running stops it, acting as a toggle. Otherwise noise
     * starts only on a change of active while no noise is running.
     */
    public void playWhiteNoise( boolean active )
    {
        if( active && noiseActive )
        {
            noisePlayer.stop();
            noisePlayer.reset();
            noiseActive = false;
            return;
        }
        // Inside the 5000 ms window, hadFreq is not updated either, so the change is seen again on
        // a later call.
        if( System.currentTimeMillis() - lastSquelch < 5000 ) /* don't play white noise if we recently played squelch */
            return;
        if( active != hadFreq )
        {
            // Any change of active aborts the message batch in progress.
            frequencyChanged = true;
        }

        // Without radio power, noise is stopped and only the state is recorded.
        if( !NetworkAPI.api.radioHasPower )
        {
            if( noiseActive )
            {
                noisePlayer.stop();
                noisePlayer.reset();
                noiseActive = false;
            }
            hadFreq = active;
            return;
        }

        if( active != hadFreq && noiseActive ) // don't start if we are already making noise
        {
            hadFreq = active;
            return;
        }

        try
        {
            if( active != hadFreq && !noiseActive )
            {
                try
                {
                    noisePlayer.reset();
                } catch( Exception e )
                {
                }
                AssetFileDescriptor descriptor = NetworkAPI.api.activity.getResources().openRawResourceFd( R.raw.staticnoise );
                // Without stand-alone or local audio, the whole raw resource is read,
                // Base64-encoded without line breaks into "wav" and sent to the simulator;
                // noiseActive stays false on this path.
                if( !(NetworkAPI.api.standAloneMode || PlaneData.localAudio) )
                {
                    // if we are not in headless mode we need to send wavs to the simulator to play
                    JSONObject encodeJSON = new JSONObject();
                    int size = (int) descriptor.getLength();
                    byte[] bytes = new byte[size];
                    BufferedInputStream buf = new BufferedInputStream( descriptor.createInputStream() );
                    buf.read( bytes, 0, bytes.length );
                    buf.close();
                    encodeJSON.put( "wav", Base64.encodeLines( bytes ).replace( "\n", "" ) );
                    try
                    {
                        NetworkAPI.api.receiver.sendToSim( encodeJSON.toString() );
                    } catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    noisePlayer.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
                    descriptor.close();
                    noisePlayer.prepareAsync();
                    // Set before preparation finishes, so a quick second call can still stop the
                    // noise.
                    noiseActive = true;
                    noisePlayer.setOnPreparedListener(
                            new MediaPlayer.OnPreparedListener()
                            {
                                public void onPrepared( MediaPlayer mp )
                                {
                                    noisePlayer.start();
                                }
                            } );
                }
            }
        } catch( IOException e )
        {
            e.printStackTrace();
        }
        hadFreq = active;
    }

    /**
     * The returned FinalBool is marked ready once the squelch starts or fails, and true once it
     * finishes or fails; if a squelch is already running, both are set immediately. Any noise is
     * stopped, and the song position is saved so the song can resume on a new prepare.
     */
    public FinalBool playSquelch()
    {
        FinalBool retVal = new FinalBool();
        if( noiseActive )
        {
            noisePlayer.stop();
            noisePlayer.reset();
            noiseActive = false;
        }
        lastSquelch = System.currentTimeMillis();
        if( squelchActive )
        {
            retVal.setTrue();
            retVal.setReady();
            return retVal;
        }
        if( playing )
            resumeFrom = mediaPlayer.getCurrentPosition();
        try
        {
            // Failures from reset are ignored so the squelch setup still proceeds.
            mediaPlayer.reset();
        } catch( Exception e )
        {
        }
        try
        {
            AssetFileDescriptor descriptor = NetworkAPI.api.activity.getResources().openRawResourceFd( R.raw.squelch );
            mediaPlayer.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
            descriptor.close();
            mediaPlayer.prepareAsync();
            squelchActive = true;
            // This replaces the song's nextTrack listener; playTrack installs its own listener
            // again on its next prepare.
            mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion( MediaPlayer mp )
                {
                    squelchActive = false;
                    // A loaded song resumes only when no broadcast is lit; during a broadcast,
                    // playing is cleared and resumeFrom is kept.
                    if( playing && !NetworkAPI.api.broadcastLit )
                        resumeTrack();
                    else if( NetworkAPI.api.broadcastLit )
                        playing = false;

                    retVal.setTrue();
                }
            } );
            mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError( MediaPlayer mp, int what, int extra )
                {
                    squelchActive = false;
                    retVal.setReady();
                    retVal.setTrue();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    return true;
                }
            } );
            mediaPlayer.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener()
                    {
                        public void onPrepared( MediaPlayer mp )
                        {
                            mediaPlayer.start();
                            retVal.setReady();
                        }
                    } );
        } catch( Exception e )
        {
            e.printStackTrace();
            // Any setup failure is reported as finished so callers waiting on the flags are not
            // left waiting.
            retVal.setTrue();
            retVal.setReady();
        }
        return retVal;
    }

    /**
     * Keeps letters, digits and whitespace and drops everything else. The flag is true only at the
     * start and right after whitespace, so every digit not preceded by whitespace gets a space:
     * "FL350" becomes "FL 3 5 0".
     */
    private String cleanVoice( String message )
    {
        // we need to break non alpha numerical sets with a space
        boolean lastWasDigit = true;
        char[] chars = message.toCharArray();
        message = "";
        for( char c : chars )
        {

            if( Character.isLetter( c ) )
            {
                message += c;
                lastWasDigit = false;
            }
            if( Character.isDigit( c ) )
            {
                if( !lastWasDigit ) message += " ";
                message += c;
                lastWasDigit = false;
            }
            if( Character.isWhitespace( c ) )
            {
                message += c;
                lastWasDigit = true;
            }
        }
        return message;
    }

    /**
     * Drops "pshhs" and everything when the radio has no power. ACARS messages are parsed as JSON
     * and never spoken.
     */
    public void play( String id, String message, double range ) throws Exception
    {
        String lowerID = id.toLowerCase();
        if( message.equals( "pshhs" ) ) return;
        if( !NetworkAPI.api.radioHasPower ) return;

        if( lowerID.equals( "acars" ) )
        {
            try
            {
                JSONObject jmg = new JSONObject( message );
                if( jmg.has( "autoATCPlan" ) )
                {
                    RadarMapFragment.makeFlightPlan( jmg.getJSONObject( "autoATCPlan" ) );
                    // Removed after makeFlightPlan so the plan is not part of what is forwarded.
                    jmg.remove( "autoATCPlan" ); // we handled it. don't send it over the network
                }
                if( jmg.has( "msg" ) )
                {
                    NetworkAPI.api.receiver.sendToSim( "cmd:autoatc/acars/in=" + jmg );
                }
            } catch( Exception e )
            {
                e.printStackTrace();
            }
            return;
        }
        // Hyphens become spaces before cleaning, so "AB-CD" reads as "AB CD" instead of "ABCD".
        message = message.replace( "-", " " );
        message = cleanVoice( message );
        // The check runs after cleaning, so a message inside the 3000 ms window is dropped
        // entirely.
        if( System.currentTimeMillis() - lastSquelch < 3000 ) /* don't play message if we recently played squelch */
            return;

        // Messages arriving while a broadcast is lit or before MainActivity.broadcastComplete is
        // set are dropped.
        if( !NetworkAPI.api.broadcastLit && MainActivity.broadcastComplete )
        {
            if( message.startsWith( "atchelp" ) && !PlaneData.seenSimulator )
                message = message.substring( 7 );

            if( message.startsWith( "quietatchelp" ) )
            {
                // Strips the 12-character "quietatchelp" prefix; the text is logged, shown as a
                // notification when from "instructor", and never spoken.
                message = message.substring( 12 );
                NetworkAPI.api.dataCollector.addMessage( message );
                if( lowerID.equals( "instructor" ) )
                    NetworkAPI.api.dataCollector.showNotify( message );
                return;
            }
            NetworkAPI.api.dataCollector.addMessage( message );
            if( PlaneData.seenSimulator && !PlaneData.localAudio )
            {
                try
                {
                    JSONObject jmg = new JSONObject();
                    // Our own transmission is echoed as display-only text; other ids are rendered
                    // by the voice player to a wav file, which is Base64-encoded into "wav" and
                    // then deleted in finally.
                    if( lowerID.equals( "0000" ) ) message = "quietatchelp" + "You Said:" + message;
                    else
                    {
                        File wav = NetworkAPI.api.planeData.voicePlayer.play( lowerID, message, true, range );
                        if( wav != null )
                        {
                            int size = (int) wav.length();
                            byte[] bytes = new byte[size];
                            try
                            {
                                BufferedInputStream buf = new BufferedInputStream( new FileInputStream( wav ) );
                                buf.read( bytes, 0, bytes.length );
                                buf.close();
                                jmg.put( "wav", Base64.encodeLines( bytes ).replace( "\n", "" ) );
                            } catch( FileNotFoundException e )
                            {
                                e.printStackTrace();
                            } catch( IOException e )
                            {
                                e.printStackTrace();
                            } finally
                            {
                                wav.delete();
                            }
                        }
                    }
                    jmg.put( "m", message );
                    jmg.put( "i", lowerID );
                    // if we are not in headless mode we need to send wavs to the simulator to play
                    NetworkAPI.api.receiver.sendToSim( jmg.toString() );
                } catch( Exception e )
                {
                    e.printStackTrace();
                }
                // The simulator path ends here; otherwise the message is rewritten by fixSpeech
                // and spoken locally only while copilotActive is false.
                return;
            } else // lets translate our words with the trained words version 2
                message = fixSpeech(message);

            // only speak when the copilot is not active
            if( !NetworkAPI.api.copilotActive )
                NetworkAPI.api.planeData.voicePlayer.play( lowerID, message, range );
        }
    }

    public static String getDateString()
    {
        // Formats the current time in the default time zone as "yyyy/MM/dd HH:mm:ss".
        return getDateString( new Date() );
    }

    public static String getDateString( Date inDate )
    {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        SimpleDateFormat mFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
        mFormat.setTimeZone( TimeZone.getDefault() );
        return mFormat.format( inDate );
    }

    public void finish()
    {
        // The loop ends after the current readMessages returns, which can take up to a second of
        // waiting.
        run = false;
        messages.clear();
    }

    public boolean isuserPaused()
    {
        // True when no track has started, including while a prepare is still pending, or when the
        // user has paused.
        return !playing || userPaused;
    }

    public void setActivity( final MainActivity a )
    {
    }

}
