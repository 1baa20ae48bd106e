// Stand-in for the Nokia UI API's Sound, which no registry serves: it keeps the tune and whether
// it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
	byte[] data;
	int loops;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loops) {
		this.loops = loops;
	}

	public void stop() {
		loops = 0;
	}
}
