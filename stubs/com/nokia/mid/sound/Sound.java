/*
 * Stand-in for the Nokia UI API's tone player, a part of the phone that no registry serves. It
 * keeps only the members the game calls and plays nothing, so SoundManager runs on MicroEmulator.
 */
package com.nokia.mid.sound;

public class Sound {
  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
  }

  public void stop() {
  }
}
