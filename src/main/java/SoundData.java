/**
 * Holds sound effect byte arrays, one row per sound, indexed from zero by the sound manager.
 */
final class SoundData
{
  byte[][] soundData = new byte[][] {
        {2, 74, 58, 64, 4, 0, 7, 24, -125, -111, 0}
  };
  
  public SoundData()
  {
  }
    
  public final int getSoundCount()
  {
    return this.soundData.length;
  }

  public final byte[] getSoundData(int idx)
  {
   return this.soundData[idx];
  }
}
