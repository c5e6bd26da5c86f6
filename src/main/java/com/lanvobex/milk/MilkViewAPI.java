/*
 * Contract for a preset view: starting, stopping and fading it, loading presets and an audio
 * source, setting a bars rectangle, and releasing it.
 */
package com.lanvobex.milk;

public interface MilkViewAPI {

	void fadeIn(int ms);
	void fadeOutAndPause(int ms);

	void setDetachmentManaged(boolean managed);

	void start();

	void stop();

	boolean isStarted();

	void loadPreset(String uri, String fragment, boolean clearAPKFactories);

	void setAshmemAudioSourceFD(long ashmemFDAndSerial);

	void release();
	boolean isReleased();

	String getPresetUri();

	void setBarsRect(int left, int top, int right, int bottom);
}
