package com.norbero.iuvstab.stub;

/**
 * Stand-in for a decoded video picture of the recorder's device library: a small ARGB image
 * and the time it shows (ms since 1970; recording time for playback and recorded files).
 */
public final class Frame {
	public static final int WIDTH = 32, HEIGHT = 24;
	/** One colour per channel, so a picture tells which channel it came from. */
	private static final int[] COLORS = { 0xffe02020, 0xff20c020, 0xff2040e0, 0xffe0e020, 0xffe020e0, 0xff20e0e0,
			0xfff08020, 0xff808080 };

	public final int width, height;
	public final int[] argb;
	public final long time;

	public Frame(int width, int height, int[] argb, long time) {
		this.width = width;
		this.height = height;
		this.argb = argb;
		this.time = time;
	}

	/** The picture a simulated camera of this channel sends at the given time. */
	public static Frame of(int channel, long time) {
		int[] px = new int[WIDTH * HEIGHT];
		java.util.Arrays.fill(px, colorOf(channel));
		return new Frame(WIDTH, HEIGHT, px, time);
	}

	public static int colorOf(int channel) {
		return COLORS[Math.abs(channel) % COLORS.length];
	}

	/** The colour of the picture (its first pixel). */
	public int color() {
		return argb[0];
	}
}
