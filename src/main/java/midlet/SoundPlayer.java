package midlet;

import javax.microedition.media.Manager;

/**
 * Event signals as the settings ask: 10 is a new message, 5 a new person in range (or a change in
 * who the filter shows). A tone is played with MIDP's tone generator, as there are no sound files.
 */
public final class SoundPlayer {
	private AppController app;

	public SoundPlayer(AppController app) {
		this.app = app;
	}

	public final void play(int event) {
		boolean sound;
		boolean vibrate;
		switch(event) {
		case 10:
			sound = this.app.settings.isMessageSoundOn();
			vibrate = this.app.settings.isMessageVibrateOn();
			break;
		case 5:
			sound = this.app.settings.isPersonSoundOn();
			vibrate = this.app.settings.isPersonVibrateOn();
			break;
		default:
			return;
		}

		if(vibrate) {
			this.app.display.display.vibrate(500);
		}

		if(sound) {
			try {
				// Note 72 is C5; the new-person tone is a fourth lower.
				Manager.playTone(event == 10 ? 72 : 67, 300, 80);
			} catch (Throwable t) {
				this.app.log("Sound: " + t.toString());
			}
		}
	}
}
