/*
 * Keeps up to 23 MIDI players, one per song slot, built from byte arrays, and starts them on a
 * background thread. play starts nothing itself: it stops other started players and the separate
 * PinballCanvas.sound, then records song, loop count and priority in static fields. run loops
 * while bRunning is true, picks up pendingSong and starts the player once
 * PinballCanvas.settings[112] is true. All state is static and shared between the calling thread
 * and the run thread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer implements Runnable {

  /**
   * A null entry in data leaves its slot null; an exception ends the loop, so the slots after the
   * failing one also stay null.
   */
  public static void createAll(byte data[][]) {
    try {
      players = new Player[23];
      for (int i = 0; i < 23; i++) {
        if (data[i] == null) {
          players[i] = null;
        } else {
          players[i] = Manager.createPlayer(new ByteArrayInputStream(data[i]), "audio/midi");
          players[i].realize();
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * The old player is closed before the new realized one is built; failures are swallowed, so the
   * slot can still hold the closed old player.
   */
  private static void createPlayer(byte data[][], int song) {
    try {
      if (players[song] != null)
        players[song].close();
      players[song] = Manager.createPlayer(new ByteArrayInputStream(data[song]), "audio/midi");
      players[song].realize();
    } catch (Exception e) {
      return;
    }
  }


  /**
   * Only queues players[song] with loop count loops at priority newPriority; run() starts it
   * later. Returns early if it is already started (state 400), or if a lower newPriority meets a
   * higher priority that is currently playing.
   */
  public static void play(int song, int loops, int newPriority) {
    if (players[song] == null) {
      return;
    }
    if (players[song].getState() == 400) {
      return;
    }
    try {
      if (PinballCanvas.sound != null && PinballCanvas.sound.getState() == 0) {
        if (priority > newPriority) {
          return;
        }
        PinballCanvas.sound.stop();
      }
      if (PinballCanvas.sound != null && PinballCanvas.sound.getState() == 1) {
        PinballCanvas.sound.release();
        PinballCanvas.sound = null;
      }
      // Each pass leaves the players realized (state 200): a started one is stopped to prefetched
      // and then deallocated, an unrealized one is realized; a started player cancels the request
      // while the recorded priority is above newPriority.
      for (int l = 0; l < 23; l++) {
        if (players[l] == null) {
          continue;
        }
        if (players[l].getState() == 400) {
          if (newPriority < priority) {
            return;
          }
          players[l].stop();
        }
        if (players[l].getState() == 100) {
          players[l].realize();
        }
        if (players[l].getState() == 300) {
          players[l].deallocate();
        }
      }

    } catch (Exception e) {
    }
    // Reached even if a call above threw, so the request is still queued.
    priority = newPriority;
    loopCount = loops;
    currentIndex = song;
    pendingSong = song;
  }

  /**
   * stop takes a started player back to prefetched, and deallocate then takes it to realized, the
   * state run checks before prefetching.
   */
  public static void stopCurrent() {
    try {
      if (players[currentIndex] == null) {
        return;
      }
      if (players[currentIndex].getState() == 400) {
        players[currentIndex].stop();
      }
      if (players[currentIndex].getState() == 300) {
        players[currentIndex].deallocate();
      }
    } catch (Exception e) {
      return;
    }
  }

  static Player[] players;
  static int currentIndex;
  static int loopCount;
  static int priority;
  static int pendingSong;
  static boolean bRunning;
  static {
    players = null;
    loopCount = 1;
    priority = 0;
    pendingSong = -1;
    bRunning = false;
    currentIndex = 0;
  }
	
	public final void run()
	{
		bRunning = true;
		while(bRunning)
		{
			// A pending request is started once when sound is enabled; on failure the player is rebuilt and retried
			if(PinballCanvas.settings[112] && pendingSong != -1)
			{
                // Cleared before the attempt, so a failed start is not retried until play queues a
                // song again.
                pendingSong = -1;
				try
				{
					try
					{
						// Only a realized player is prefetched; one already prefetched goes
						// straight on to volume and loop setup.
						if(players[currentIndex].getState() == 200)
							players[currentIndex].prefetch();
					}
					catch(Exception e)
					{
						createPlayer(PinballCanvas.musicData, currentIndex);
						players[currentIndex].prefetch();
					}
					try
					{
						((VolumeControl)players[currentIndex].getControl("VolumeControl")).setLevel(PinballCanvas.volume);
					}
					catch(Exception e1)
					{
						createPlayer(PinballCanvas.musicData, currentIndex);
						players[currentIndex].prefetch();
						((VolumeControl)players[currentIndex].getControl("VolumeControl")).setLevel(PinballCanvas.volume);
					}
					try
					{
						players[currentIndex].setLoopCount(loopCount);
					}
					catch(Exception e1)
					{
						createPlayer(PinballCanvas.musicData, currentIndex);
						players[currentIndex].prefetch();
						((VolumeControl)players[currentIndex].getControl("VolumeControl")).setLevel(PinballCanvas.volume);
						players[currentIndex].setLoopCount(loopCount);
					}
					players[currentIndex].start();
				}
				catch(Exception e)
				{
					// Two more full rebuilds are tried; if both fail, the request is dropped
					// silently.
					try
					{
						createPlayer(PinballCanvas.musicData, currentIndex);
						players[currentIndex].prefetch();
						((VolumeControl)players[currentIndex].getControl("VolumeControl")).setLevel(PinballCanvas.volume);
						players[currentIndex].setLoopCount(loopCount);
						players[currentIndex].start();
					}
					catch(Exception e1)
					{
						try
						{
							createPlayer(PinballCanvas.musicData, currentIndex);
							players[currentIndex].prefetch();
							((VolumeControl)players[currentIndex].getControl("VolumeControl")).setLevel(PinballCanvas.volume);
							players[currentIndex].setLoopCount(loopCount);
							players[currentIndex].start();
						}
						catch(Exception e2)
						{
						}
					}
				}
			}
			else
				Thread.yield();
		}
	}
}
