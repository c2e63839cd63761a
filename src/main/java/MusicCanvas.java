import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *  Wraps GameCanvas to maintain a handle to the active MIDI Player
 *  object, and steps a fade level toward the sound option, starting or
 *  stopping playback when the level leaves or reaches zero.
 */
public class MusicCanvas extends GameCanvas
{
    public static Player player = null;
    public static String currentTrack;
    public static int volume = 0;

    /**  Filename of a piece of music, queued for playback after the current
     *  music fades out. */
    private static String nextTrack = null;
    public static int targetVol=0;
    public static long timeElapsed=0;


    public static void queueTrack( String track )
    {
        // Names are compared by reference, so an equal name held in a different String object
        // counts as a new track.
        if ( track != MusicCanvas.currentTrack )
        {
            MusicCanvas.nextTrack = track;
        }
    }

    public static void playTrack( String track )
    {
        if ( MusicCanvas.currentTrack == track )
        {
            return;
        }
        MusicCanvas.currentTrack = track;

        try
        {
            if ( player != null )
            {
                if ( player.getState() == Player.STARTED )
                {
                    player.stop();
                }

                player.close();
            }

            // The player is created and prefetched here but never started; resume(), or the
            // fade-in in update(), starts it.
            player = Manager.createPlayer( Main.screen.getClass().getResourceAsStream( track ), "audio/midi" );
            player.prefetch();
            // A loop count of -1 makes the track repeat until it is stopped.
            player.setLoopCount( -1 );
        } catch ( Throwable ex )
        {
        }
    }

    /**
     * timeDelta is in milliseconds. The volume moves 10 per 250 ms step, so a fade from 100 to 0
     * takes ten steps, a little over 2.5 seconds.
     */
    public static void update( long timeDelta )
    {
        try
        {
            // With nothing playing there is nothing to fade.
            if ( targetVol != volume && player == null )
            {
               volume = targetVol;
            }

            // A queued track only fades out while the sound option is above zero; otherwise it
            // stays queued and nothing changes.
            if ( nextTrack != null )
            {
                // If a new track was queued, fade out by 10 every 250ms.
                if ( GameScreen.soundEnabled[0] > 0 )
                {
                    targetVol = 0;
                    timeElapsed += timeDelta;
                    if ( timeElapsed > 250 )
                    {
                        // Subtracting 250 instead of zeroing carries leftover time into the next
                        // step.
                        timeElapsed -= 250;
                       volume -= 10;
                        if ( volume < 0 )
                        {
                            volume = 0;
                        }

                        // If volume reached zero, switch the track.
                        if ( volume == 0 )
                        {
                            // The switch happens at volume 0. The new track is started silent, and
                            // restoring targetVol lets the block below fade it in.
                            playTrack( nextTrack );
                            resume();
                            nextTrack = null;
                           targetVol = GameScreen.soundEnabled[0];
                        }
                    }
                }
            } else
            {
                // If a new track was not queued, check for a change in
                // the volume settings option.
               targetVol = GameScreen.soundEnabled[0];

                // If the volume setting was lowered, fade out
                // by 10 every 250ms.
                if ( targetVol < volume )
                {
                   timeElapsed += timeDelta;
                    if ( timeElapsed > 250 )
                    {
                        timeElapsed -= 250;
                       volume -= 10;

                        // If volume reached zero, stop the track altogether.
                        if ( volume == 0 )
                        {
                            stopMusic();
                        }
                    }
                }
            }


            // This runs after either branch above and shares timeElapsed with them.
            if ( targetVol > volume )
            {
                // If the volume setting was raised, fade in by 10 every 250ms.
               timeElapsed += timeDelta;
                if ( timeElapsed > 250 )
                {
                    timeElapsed -= 250;

                    // If this raises the volume above zero, begin playback.
                    if ( volume == 0 )
                    {
                        volume += 10;
                        resume();
                    } else
                    {
                        volume += 10;
                    }
                }
            }
            // Every Throwable is caught, so update never throws to its caller.
            return;
        } catch ( Throwable ex )
        {
        }
    }

    /** Call start() on the active player.*/
    public static void resume()
    {
        if ( player != null )
        {
            try
            {
                player.start();
            } catch ( Throwable ex )
            {
            }
        }
    }

    /** Call stop() and close() on the active player.*/
    public static void stopMusic()
    {
        if ( player == null )
        {
            return;
        }

        try
        {
            player.stop();
        } catch ( Throwable ex )
        {
        }

        try
        {
            player.close();
        } catch ( Throwable ex )
        {
        }

        // Clearing currentTrack lets playTrack load the same name again.
        player = null;
        currentTrack = null;
    }

    public MusicCanvas()
    {
        // Passing false keeps key events delivered to the canvas key handlers.
        super( false );
    }

    public final void setFullScreen()
    {
        this.setFullScreenMode( true );
    }
}
