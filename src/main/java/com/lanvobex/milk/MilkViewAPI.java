package com.lanvobex.milk;

/**
 * Control surface shared by visualization views: lifecycle, presets, audio source and fades.
 */
public interface MilkViewAPI {

	void fadeIn(int ms);
	void fadeOutAndPause(int ms);

	void setDetachmentManaged(boolean managed);

	void start();

	void stop();

	boolean isStarted();

	void loadPreset(String presetUrl, String preloadPresetUrl, boolean smooth);

	void setAshmemAudioSourceFD(long writeFp);

	/**
	 * After release, isReleased() reports true.
	 */
	void release();
	boolean isReleased();

	String getPresetUri();

	void setBarsRect(int top, int right, int bottom, int left);
}
