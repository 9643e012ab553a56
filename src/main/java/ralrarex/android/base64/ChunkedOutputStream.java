/*
 * Collects written bytes in a growing list of 256-byte arrays, so appending never copies data
 * already stored, only the array of chunk references. count tracks the total written, and
 * chunkIndex with chunkOffset mark where the next byte goes. readRange copies any span back out by
 * mapping an offset to its chunk.
 */
package ralrarex.android.base64;

import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream {
	protected byte[][] chunks = new byte[1][256];
	protected int count = 0;
	protected int chunkOffset = 0;
	protected int chunkIndex = 0;

	public final int getCount() {
		return count;
	}

	public final byte[] readRange(int offset, int length) {
		byte[] out = new byte[length];
		int read = 0;
		// A flat offset maps to a chunk and a position inside it, e.g. offset 300 is chunk 1,
		// position 44.
		int chunkIndex = offset / 256;
		int chunkOffset = offset % 256;
		while (chunkIndex < chunks.length && read < length) {
			byte[] chunk = chunks[chunkIndex];
			int avail = length - read;
			// Copies at most to the end of the current chunk; later chunks are read from position
			// 0.
			if (avail > chunk.length - chunkOffset)
				avail = chunk.length - chunkOffset;
			System.arraycopy(chunk, chunkOffset, out, read, avail);
			read += avail;
			chunkOffset = 0;
			chunkIndex++;
		}
		return out;
	}

	/**
	 * Adds exactly one zero-filled 256-byte chunk; existing chunk arrays are kept, not copied.
	 */
	private void growChunks() {
		byte[][] newChunks = new byte[chunks.length + 1][];
		System.arraycopy(chunks, 0, newChunks, 0, chunks.length);
		newChunks[newChunks.length - 1] = new byte[256];
		chunks = newChunks;
	}

	@Override
	public final void close() {
		// Drops every chunk and resets the counters, so the stream holds no data after closing.
		for (int i = chunks.length - 1; i > 0; i--) {
			chunks[i] = null;
		}
		chunks = null;
		count = 0;
		chunkOffset = 0;
		chunkIndex = 0;
	}

	@Override
	public final void flush() {
	}

	@Override
	public final void write(int b) {
		// Moves to a new chunk only when the next byte does not fit, so chunkOffset may rest at
		// 256 between calls.
		if (chunkOffset >= 256) {
			chunkIndex++;
			chunkOffset = 0;
			if (chunkIndex >= chunks.length) {
				growChunks();
			}
		}
		chunks[chunkIndex][chunkOffset] = (byte) (b & 0xFF);
		chunkOffset++;
		count++;
	}

	@Override
	public final void write(byte[] data) {
		write(data, 0, data.length);
	}

	@Override
	public final void write(byte[] data, int offset, int length) {
		while (length > 0) {
			if (chunkOffset >= 256) {
				chunkIndex++;
				chunkOffset = 0;
				if (chunkIndex >= chunks.length) {
					growChunks();
				}
			}
			// Fills what is left of the current chunk, then loops, e.g. 300 bytes at offset 200 go
			// as 56, 244.
			int avail = 256 - chunkOffset;
			if (avail > length)
				avail = length;
			System.arraycopy(data, offset, chunks[chunkIndex], chunkOffset, avail);
			chunkOffset += avail;
			count += avail;
			offset += avail;
			length -= avail;
		}
	}
}
