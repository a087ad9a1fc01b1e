/*
 * Plays sound effects and background music through the Mobile Media API, loading each from a
 * classpath resource path given by SoundResources. Effects get a fresh player per play in a
 * six-slot array, while music uses one shared player. The ready flag gates every start: it is
 * cleared just before start and set again by playerUpdate on stop or end of media, by stopMusic,
 * or when starting throws, so a new sound is refused while one is playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener {
   SoundResources resources = null;
   public static boolean muted = false;
   private Player m_pMusic;
   public boolean ready = true;   // ready for new sound player
   
   /**
    * Indexed by effect number, so it has one slot per entry of SoundResources.effectFiles.
    */
   private Player[] players = new Player[6];
   
   private boolean enabled = true;
   /**
    * Static, so it is shared by all instances; -1 means no effect is being tracked for
    * deallocation.
    */
   private static int currentEffect = -1;

   public final void setResources(SoundResources res) {
      resources = res;
   }
   
   /**
    * Creates and realizes a fresh player for the effect each time it is played, closing the one
    * before; unknown extensions leave the slot as it was.
    */
   private void loadEffect(int nEffect) {
      String format = "";
      String path = SoundResources.getEffectPath(nEffect);
      
      try {
         InputStream is = getClass().getResourceAsStream(path);
         
         if (path.endsWith(".mid"))
            format = "audio/midi";
         else if (path.endsWith(".wav"))
            format = "audio/x-wav";
         else if (path.endsWith(".amr"))
            format = "audio/amr";
         else
            return;
   
         if (players[nEffect] != null)
            players[nEffect].close();
         players[nEffect] = Manager.createPlayer(is, format);
         
         players[nEffect].addPlayerListener(this);
         players[nEffect].realize();
      }
      catch (Exception exception) {
      }
   }
   
   private void loadMusic(int nMusic) {
      String format = "";
      String path = SoundResources.getMusicPath(nMusic);

      try {
         InputStream is = getClass().getResourceAsStream(path);
         
         // only MIDI music creates a new player, closing the previous one; otherwise it is reused
         if (path.endsWith(".mid")) {
            format = "audio/midi";
            if (m_pMusic != null)
               m_pMusic.close();
            m_pMusic = Manager.createPlayer(is, format);
         }
         
         m_pMusic.addPlayerListener(this);
         m_pMusic.realize();
      }
      catch (Exception exception) {
      }
   }
   
   public final void playEffect(int nSE) {
      startEffect(nSE);
   }

   private void startEffect(int nSE) {
      if (!ready || !enabled) {
         return;
      }
      
      // -1 is the "no sound" index and is ignored silently.
      if (nSE == -1) {
         return;
      }
      
      try {
         loadEffect(nSE);
         if (players[nSE] == null) {
            return;
         }
         currentEffect = nSE;
         // Set before start, as playerUpdate clears it again when the effect stops or reaches its
         // end, which a short one can do before start returns.
         ready = false;
         players[nSE].start();
      }
      catch (Exception exception) {
         // Restores the gate so that one failed start does not block all later sounds.
         ready = true;
      }
   }
   
   private void stopEffect(int nSE) {
      if (players[nSE] == null) {
         return;
      }
      
      try {
         // Cleared first so that the STOPPED event from stop does not make playerUpdate deallocate
         // this player a second time.
         currentEffect = -1;
         players[nSE].stop();
         players[nSE].deallocate();
      }
      catch (Exception exception) {
      }
   }
   
   public final void stopAll() {
      // Walks all six effect slots; empty slots return early in stopEffect.
      for (int i = 0; i < 6; i++) {
         stopEffect(i);
      }
      
      stopMusic();
   }
   
   public final void playMusic(int nBGM, int nLoopCount) {
      // Only -1 requests endless looping; any other count, such as 3, plays the track once.
      startMusic(nBGM, nLoopCount == -1);
   }
   
   private void startMusic(int nBGM, boolean bLoop) {
      if (!ready || !enabled) {
         return;
      }
      
      if (nBGM == -1) {
         return;
      }

      // Guards the music table index, so with one track only 0 passes.
      if (nBGM >= SoundResources.getMusicCount()) {
         return;
      }
      
      loadMusic(nBGM);
      
      try {
         if (m_pMusic == null) {
            return;
         }

         // -1 is the MMAPI value for looping until stopped.
         m_pMusic.setLoopCount(bLoop ? -1 : 1);
         ready = false;
         m_pMusic.start();
      }
      catch (Exception exception) {
         ready = true;
      }
   }
   
   public final void stopMusic() {
      if (m_pMusic != null) {
         try {
            // Set before stop so a later sound can start even if stop or deallocate throws.
            ready = true;
            m_pMusic.stop();
            m_pMusic.deallocate();
         }
         catch (Exception e) {
         }
      }
   }

   public final void playerUpdate(Player player, String event, Object data) {
      // Any player stopping or ending, music or effect, reopens the gate; the tracked effect, if
      // any, also releases its resources.
      if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
         ready = true;
         if (currentEffect != -1) {
            players[currentEffect].deallocate();
            currentEffect = -1;
         }
      }
   }
   
   public final int getMusicState() {
      if (m_pMusic != null) {
         // Returns the MMAPI state constant, or -1 below when no music player exists yet.
         return m_pMusic.getState();
      }
      
      return -1;
   }
}
