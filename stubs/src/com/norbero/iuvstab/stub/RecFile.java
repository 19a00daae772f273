package com.norbero.iuvstab.stub;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the device library's recorded-file format and its reader. A file is the header
 * "SCRF", width, height, then one record per frame: time in microseconds since 1970, then
 * width*height ARGB ints. Records have a fixed size, so the reader seeks by index.
 */
public final class RecFile {
	private static final int MAGIC = 0x53435246;
	private final RandomAccessFile file;
	private final int width, height, count;

	private RecFile(RandomAccessFile file) throws IOException {
		this.file = file;
		if (file.readInt() != MAGIC)
			throw new IOException("not a recording");
		width = file.readInt();
		height = file.readInt();
		count = (int) ((file.length() - 12) / recordSize());
	}

	/** Opens a recording for reading; null when it is missing, empty or not a recording. */
	public static RecFile open(String path) {
		try {
			RecFile f = new RecFile(new RandomAccessFile(path, "r"));
			if (f.count > 0)
				return f;
			f.close();
		} catch (IOException e) {
		}
		return null;
	}

	private long recordSize() {
		return 8 + 4L * width * height;
	}

	public int count() {
		return count;
	}

	/** Time of the first frame, in microseconds. */
	public long startUs() {
		return timeUs(0);
	}

	/** Time of the last frame, in microseconds. */
	public long endUs() {
		return timeUs(count - 1);
	}

	public synchronized long timeUs(int index) {
		try {
			file.seek(12 + index * recordSize());
			return file.readLong();
		} catch (IOException e) {
			return 0;
		}
	}

	/** Index of the first frame at or after the time (count() when none). */
	public int indexAt(long us) {
		int lo = 0, hi = count;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (timeUs(mid) < us)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	/** The frame at the index (its time in ms), or null. */
	public synchronized Frame frame(int index) {
		if (index < 0 || index >= count)
			return null;
		try {
			file.seek(12 + index * recordSize());
			long us = file.readLong();
			byte[] b = new byte[4 * width * height];
			file.readFully(b);
			int[] px = new int[width * height];
			java.nio.ByteBuffer.wrap(b).asIntBuffer().get(px);
			return new Frame(width, height, px, us / 1000);
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		try {
			file.close();
		} catch (IOException e) {
		}
	}

	/** Writes frames as they arrive; the size of the first one is the file's. */
	public static final class Writer {
		private final DataOutputStream out;
		private int width = -1, height;

		public Writer(String path) throws IOException {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		}

		public synchronized void write(Frame f) throws IOException {
			if (width < 0) {
				width = f.width;
				height = f.height;
				out.writeInt(MAGIC);
				out.writeInt(width);
				out.writeInt(height);
			}
			if (f.width != width || f.height != height)
				return;
			out.writeLong(f.time * 1000);
			for (int p : f.argb)
				out.writeInt(p);
		}

		public synchronized void close() throws IOException {
			out.close();
		}
	}
}
