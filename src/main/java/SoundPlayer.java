/*
 * Wraps two MIDI players at volume 80, one for looping music and one for one-shot effects.
 * playMusic and playEffect only swap the loaded track by closing and recreating a player; nothing
 * sounds until a start method runs, so playMusic must precede startMusicLoop or restartMusicLoop
 * to change the track. Every start method returns at once when GameCanvas.soundState is false, and
 * otherwise stops both players first, so only the player just started is left playing.
 * playerStates keeps a 0 or 1 playing flag per slot, set by the start methods and refreshed from
 * the players by updateStates.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    

    static final int SLOT_COUNT = 2;
    

    Player musicPlayer = null;
    

    Player effectPlayer = null;
    
    /**
     * Slot 0 is the music player and slot 1 the effect player; 1 means playing.
     */
    byte[] playerStates; 

    boolean active = false;

    public SoundPlayer(){
        initPlayers();
        playerStates = new byte[SLOT_COUNT];
        resetStates();
    }

    private void initPlayers(){
        InputStream stream;
        try{
            // Any failure while loading is only printed, and a player not yet created stays null,
            // which stopAll checks for.
            stream = this.getClass().getResourceAsStream("/sound/logo.mid");
            musicPlayer = Manager.createPlayer(stream,"audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).
            getControl("VolumeControl"); 
            // VolumeControl is optional, so the level is set only where the player offers one.
            if(vc!=null) vc.setLevel(80);

            stream = this.getClass().getResourceAsStream("/sound/win.mid");
            effectPlayer = Manager.createPlayer(stream,"audio/midi");
            effectPlayer.realize();
            effectPlayer.prefetch();
            vc = (VolumeControl) ((Controllable) effectPlayer).
            getControl("VolumeControl"); 
            if(vc!=null) vc.setLevel(80);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void playMusic(int iTrack){
        InputStream stream;
        try{
            musicPlayer.stop();
            musicPlayer.close();
            stream = null;
            // Only tracks 0 to 3 select a file; the game passes level id / 10 here and 0 for the
            // menu.
            if(iTrack == 0)
                stream = this.getClass().getResourceAsStream("/sound/logo.mid");
            else if(iTrack == 1)
                stream = this.getClass().getResourceAsStream("/sound/scene1.mid");
            else if(iTrack == 2)
                stream = this.getClass().getResourceAsStream("/sound/scene2.mid");
            else if(iTrack == 3)
                stream = this.getClass().getResourceAsStream("/sound/scene3.mid");
            musicPlayer = Manager.createPlayer(stream,"audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).
            getControl("VolumeControl"); 
            if(vc!=null) vc.setLevel(80);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void playEffect(int iTrack){
        InputStream stream;
        try{
            effectPlayer.stop();
            effectPlayer.close();
            stream = null;
            // 0 loads win.mid and 1 loads lose.mid, the values playWinEffect and playLoseEffect
            // pass.
            if(iTrack == 0)
                stream = this.getClass().getResourceAsStream("/sound/win.mid");
            else if(iTrack == 1)
                stream = this.getClass().getResourceAsStream("/sound/lose.mid");
            effectPlayer = Manager.createPlayer(stream,"audio/midi");
            effectPlayer.realize();
            effectPlayer.prefetch();
            VolumeControl vc = (VolumeControl) ((Controllable) effectPlayer).
            getControl("VolumeControl"); 
            if(vc!=null) vc.setLevel(80);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void resetStates(){
        for(int i = 0; i < SLOT_COUNT; i++){
            playerStates[i] = 0; // Clear (Stopped Playing)
        }
    }
    
    public void updateStates(){
        resetStates(); // Reset
        // 300 and 400 are Player.PREFETCHED and Player.STARTED; any other state leaves the slot at
        // 0 from the reset.
        if(musicPlayer.getState() == 300)
            playerStates[0] = 0;
        else
            if(musicPlayer.getState() == 400)
                playerStates[0] = 1;
        if(effectPlayer.getState() == 300)
            playerStates[1] = 0;
        else
            if(effectPlayer.getState() == 400)
                playerStates[1] = 1;
    }
    

    public void startMusicLoop(){
        if(!GameCanvas.soundState) return;
        try{
            stopAll();
            playerStates[0] = 1;
            // Rewinds and loops without end (loop count -1) once stopAll has silenced any effect.
            musicPlayer.setMediaTime(0);
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void restartMusicLoop(){
        if(!GameCanvas.soundState) return;
        try{
            stopAll();
            playerStates[0] = 1;
            musicPlayer.setMediaTime(0);
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void playWinEffect(){
        if(!GameCanvas.soundState) return;
        try{
            stopAll();
            // Reloads the effect player with win.mid before starting, since it may hold the other
            // track.
            playEffect(0);
            playerStates[1] = 1;
            effectPlayer.setMediaTime(0);
            effectPlayer.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    
    public void playLoseEffect(){
        if(!GameCanvas.soundState) return;
        try{
            stopAll();
            playEffect(1);
            playerStates[1] = 1;
            effectPlayer.setMediaTime(0);
            effectPlayer.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void stopAll(){
        if(musicPlayer != null)
            try{
                musicPlayer.stop();
            } catch(Exception e){
                e.printStackTrace();
            }
        if(effectPlayer != null)
            try{
                effectPlayer.stop();
            } catch(Exception e){
                e.printStackTrace();
            }
    }
}
