/*
 * Plays sound effects through the Nokia Sound API. After setSfxData, loadSounds builds one Sound
 * per data row and stops them all, and playSound then restarts one sound by index.
 */
import com.nokia.mid.sound.Sound;

final class SoundManager {
  /**
   * Fixed at six slots; any data row beyond six fails in loadSounds and prints the load message.
   */
  private Sound[] sounds = new Sound[6];
  
  private boolean enabled = true;
  
  SoundData sfxData;
  
  public final void setSfxData(SoundData data)
  {
    this.sfxData = data;
  }

  public final void playSound(int soundId)
  {
    restartSound(soundId);
  }

  // Stops the sound and plays it once from the start; -1 means no sound.
  private void restartSound(int idx) {
    if (enabled && idx != -1) {
     try
     {
      // A null slot, before loadSounds or after a failed load, throws here and is silently
      // ignored.
      sounds[idx].stop();
      sounds[idx].play(1);
     }
    catch(Exception ex)
    {
    }
    }
  }

  public final void loadSounds() {
    for (int i = 0; i < sfxData.getSoundCount(); i++) {
      try {
        byte[] b = sfxData.getSoundData(i);
        sounds[i] = new Sound(b, 1);
      } catch (Exception e) {
        System.out.println("Failed to load SFX");
      }
    }
    stopAll();
  }

  private void stopSound(int idx) {
    if (sounds[idx] != null) {
      try {
        sounds[idx].stop();
      } catch (Exception e) {
      }
    }
  }

  public final void stopAll() {

    for (int i = 0; i < 6; i++) {
      stopSound(i);
    }
  }
}
