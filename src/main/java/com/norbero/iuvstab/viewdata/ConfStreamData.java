/*
 * Plain holder of four spinner positions, all 0 until set.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Encoding of one channel's main or sub stream, as spinner positions: video is the main stream's
 * resolution (mainstream_resolution_arr_sel) or the sub stream on/off (conf_use_arr_sel).
 */
public class ConfStreamData {
	/**
	 * Nothing in the object records whether it describes the main or the sub stream, so the caller
	 * must keep that apart to read video correctly.
	 */
	private int video;
	private int fps;
	private int bitrate;
	private int audio;

	public int getVideo() {
		return video;
	}

	public void setVideo(int video) {
		this.video = video;
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getAudio() {
		return audio;
	}

	public void setAudio(int audio) {
		this.audio = audio;
	}
}
