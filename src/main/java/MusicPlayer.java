/*
 * Plays music through MMAPI players that loadPlayers builds from numbered MIDI resources. A static
 * enabled switch gates play, and turning it off stops everything. play stops all players before
 * starting one, and playingIndex records the one started last so that isPlaying and
 * getPlayingIndex can report it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
{
    private static Player[] players = null;
    /**
     * -1 when nothing was started, a start failed, or the last started player has finished.
     */
    private static int playingIndex = -1;
    /**
     * Starts false, so play does nothing until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (!enabled) {
            stopAll();
        }
    }

    /**
     * Resource n is named "/n", so the tracks are read from /0, /1 and so on. Any exception leaves
     * that slot null instead of ending the load, and slots from midiCount onward are never filled.
     * The method always returns 0, and when both counts are zero it leaves players null.
     */
    public static int loadPlayers( int midiCount, int otherCount ) {
        if( midiCount + otherCount == 0 ) {
            return 0;
        }
        players = new Player[ midiCount + otherCount ];
        
        Class midletClass = MainMidlet.midlet.getClass();
        if( midiCount > 0 ) {
            int n;
            for(n = 0; n < midiCount; ++n) {
                InputStream stream = midletClass.getResourceAsStream("/" + n);
                Player player = null;
                try {
                    player = Manager.createPlayer(stream, "audio/midi");
                    player.realize();
                    player.prefetch();
                    stream.close();
                } catch(Exception e) {
                }

                players[n] = player;
            }
        }
        return 0;
    }

    public static void stopAll()
    {
        playingIndex = -1;
        if( players == null )
        {
            return;
        }
        for( int i = 0; i < players.length; i++ )
        {
            try
            {
                if( players[ i ] != null )
                {
                    players[ i ].stop();
                }
            } catch( Exception e )
            {
            }
        }
    }

    public static void play( int index )
    {
        play( index, false );
    }

    /**
     * index must lie within players, or the lookup throws. Each step has its own try, so a missing
     * volume or loop control does not prevent playback. A loop count of -1 repeats forever and 1
     * plays once, and the volume is reset to 70 of 100 on every call.
     */
    public static void play( int index, boolean loop )
    {
        if( !enabled || players == null || players[ index ] == null )
        {
            return;
        }
        stopAll();
        try
        {
            players[ index ].setMediaTime( 0 );
            ((VolumeControl)players[ index ].getControl( "VolumeControl" )).setLevel( 70 );
        } catch( Exception e )
        {
        }
        try
        {
            players[ index ].setLoopCount( loop ? -1 : 1 );
        } catch( Exception e )
        {
        }
        try
        {
            players[ index ].start();
            // Set only after start returns, so a failed start leaves nothing recorded as playing.
            playingIndex = index;
        } catch( Exception e )
        {
        }
    }

    public static boolean isPlaying()
    {
        // a finished player falls back to the prefetched state (300)
        if( ( playingIndex >= 0 ) )
        {
            if( players[ playingIndex ].getState() != Player.PREFETCHED )
            {
                return true;
            } else
            {
                playingIndex = -1;
            }
        }
        return false;
    }

    public static int getPlayingIndex()
    {
        return isPlaying() ? playingIndex : -1;
    }
}
