/*
 * Parses a GIF held wholly in memory. read loads the stream, checks the header and global colour
 * table, then walks the blocks. A graphic control extension sets disposal, transparency and delay
 * for the next image, a NETSCAPE2.0 block sets the loop count, and each image is LZW-decoded and
 * drawn onto one shared canvas. Before each image the previous frame's disposal is applied, and
 * afterwards the canvas becomes a new frame bitmap. All parsing goes through pos and status, and
 * any read past the data sets a format error that ends the block loop.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF into fully composited frames at the logical screen size, each kept as a
 * DelayedFrame with its delay in milliseconds. Frames are never recycled here.
 */
class GifDecoder {
	/**
	 * Values of status, and also read's return value.
	 */
	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	private static final int STATUS_OPEN_ERROR = 2;

	/**
	 * LZW codes are at most 12 bits wide, so the string table holds 4096 entries.
	 */
	private static final int MAX_CODES = 4096;

	private final ArrayList<DelayedFrame> frames = new ArrayList<DelayedFrame>();

	/** 0 loops for ever. Without a NETSCAPE2.0 block the animation plays once. */
	private int loopCount = 1;

	private int status = STATUS_OK;

	/**
	 * The whole file and the cursor into it. Both are used only during read, and data is set to
	 * null afterwards.
	 */
	private byte[] data;
	private int pos;

	private int width;
	private int height;
	private int[] globalTable;
	/**
	 * Set by readImageData and checked by readImage once the frame has been stored.
	 */
	private boolean truncated;

	// graphic control extension, valid for the next image only
	private int disposal;
	private boolean transparency;
	/**
	 * Palette index treated as transparent when transparency is set.
	 */
	private int transIndex;
	private int delay;

	// compositing state
	private int[] canvas;
	/**
	 * Copy of the canvas taken before a disposal-3 frame is drawn, and put back by disposeLast
	 * before the next frame.
	 */
	private int[] savedCanvas;
	/**
	 * Disposal method and rectangle of the previous image, used by disposeLast.
	 */
	private int lastDisposal;
	private int lastX, lastY, lastW, lastH;

	GifDecoder() {
	}

	/**
	 * Reads the whole stream and closes it. Frames decoded before a format error are kept.
	 *
	 * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
	 */
	int read(InputStream is) {
		// Resetting here lets one decoder read several streams in turn.
		frames.clear();
		loopCount = 1;
		status = STATUS_OK;
		if (is == null) {
			status = STATUS_OPEN_ERROR;
			return status;
		}
		try {
			data = readAll(is);
		} catch (IOException e) {
			PhotoLog.warnWithException("GifDecoder", "read(): stream error - ", e);
			status = STATUS_OPEN_ERROR;
		} finally {
			// The stream is closed on success and failure alike, and a failing close is ignored.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (status == STATUS_OK) {
			pos = 0;
			readHeader();
			if (status == STATUS_OK)
				readContents();
		}
		// Only frames and loopCount outlive the call, and the work buffers are released.
		data = null;
		canvas = null;
		savedCanvas = null;
		globalTable = null;
		return status;
	}

	int frameCount() {
		return frames.size();
	}

	int loopCount() {
		return loopCount;
	}

	Bitmap getFrame(int index) {
		if (index < 0 || index >= frames.size())
			return null;
		return frames.get(index).bitmap;
	}

	int getDelay(int index) {
		if (index < 0 || index >= frames.size())
			return -1;
		return frames.get(index).delay;
	}

	/**
	 * Drops the frames without recycling them, since the view may still draw the last one.
	 */
	void clear() {
		frames.clear();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		// The buffer doubles whenever it fills: 16384, then 32768, and so on. Growing at exactly
		// full matters, because asking read for zero bytes returns 0 rather than -1, and the loop
		// would never end. The final copy trims the result to len.
		byte[] buf = new byte[16384];
		int len = 0;
		int n;
		while ((n = is.read(buf, len, buf.length - len)) != -1) {
			len += n;
			if (len == buf.length) {
				byte[] bigger = new byte[buf.length * 2];
				System.arraycopy(buf, 0, bigger, 0, len);
				buf = bigger;
			}
		}
		byte[] out = new byte[len];
		System.arraycopy(buf, 0, out, 0, len);
		return out;
	}

	private int read() {
		// Past the end it returns 0 and flags an error instead of throwing, so callers check
		// status after a run of reads.
		if (pos >= data.length) {
			status = STATUS_FORMAT_ERROR;
			return 0;
		}
		return data[pos++] & 0xFF;
	}

	private int readShort() {
		// Little-endian: the bytes 0x40 then 0x01 give 320.
		int lo = read();
		return lo | (read() << 8);
	}

	private void readHeader() {
		// Only the GIF signature is checked, and the three version bytes are skipped.
		if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		pos = 6;
		width = readShort();
		height = readShort();
		int packed = read();
		read(); // background colour index
		read(); // pixel aspect ratio
		// Checking status here also catches data shorter than the 13-byte header.
		if (status != STATUS_OK || width <= 0 || height <= 0) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		// Bit 7 flags a global table, and the low three bits n give 2^(n+1) entries: n = 7 gives
		// 256, n = 0 gives 2.
		if ((packed & 0x80) != 0)
			globalTable = readColorTable(2 << (packed & 7));
		// The canvas starts all zero, that is, fully transparent.
		canvas = new int[width * height];
		lastDisposal = 0;
		disposal = 0;
		transparency = false;
		delay = 0;
	}

	private int[] readColorTable(int entries) {
		int[] table = new int[entries];
		for (int i = 0; i < entries; i++) {
			int r = read();
			int g = read();
			int b = read();
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		// Null if the table ran past the end of the data.
		return (status == STATUS_OK) ? table : null;
	}

	private void readContents() {
		// The loop ends at the trailer, at any format error, or at the end of the data, since read
		// then sets the error.
		while (status == STATUS_OK) {
			int code = read();
			if (status != STATUS_OK)
				break;
			switch (code) {
			case 0x2C: // image descriptor
				readImage();
				break;
			case 0x21: // extension
				int label = read();
				if (label == 0xF9) {
					readGraphicControl();
				} else if (label == 0xFF) {
					readApplication();
				} else {
					skipBlocks();
				}
				break;
			case 0x3B: // trailer
				return;
			case 0x00: // stray padding
				break;
			default:
				status = STATUS_FORMAT_ERROR;
				break;
			}
		}
	}

	private void readGraphicControl() {
		read(); // block size, always 4
		int packed = read();
		// Disposal sits in bits 2 to 4 and the transparency flag in bit 0. For example, packed
		// 0x09 gives disposal 2 with transparency on, and a stored delay of 10 becomes 100 ms.
		disposal = (packed & 0x1C) >> 2;
		transparency = (packed & 1) != 0;
		// the GIF stores 1/100 s
		delay = readShort() * 10;
		transIndex = read();
		// Consumes the block terminator and any extra sub-blocks.
		skipBlocks();
	}

	private void readApplication() {
		byte[] block = readBlock();
		// The first sub-block holds the 11-byte identifier. Each later sub-block with id 1 carries
		// a little-endian 16-bit loop count, and the last one seen wins.
		if (block != null && block.length >= 11 && "NETSCAPE2.0".equals(new String(block, 0, 11))) {
			byte[] sub;
			// Stops at the empty terminator block, or at null when the data ends.
			while ((sub = readBlock()) != null && sub.length > 0) {
				if ((sub[0] & 7) == 1 && sub.length >= 3)
					loopCount = (sub[1] & 0xFF) | ((sub[2] & 0xFF) << 8);
			}
		} else {
			skipBlocks();
		}
	}

	/**
	 * One sub-block, or an empty array at the terminator, or null past the end of the data.
	 */
	private byte[] readBlock() {
		int size = read();
		if (status != STATUS_OK)
			return null;
		// The size is checked against the remaining data before copying, so arraycopy never reads
		// past the end.
		if (pos + size > data.length) {
			status = STATUS_FORMAT_ERROR;
			return null;
		}
		byte[] block = new byte[size];
		System.arraycopy(data, pos, block, 0, size);
		pos += size;
		return block;
	}

	private void skipBlocks() {
		int size;
		do {
			size = read();
			// pos may overshoot the data here, which the check after the loop turns into a format
			// error.
			pos += size;
		} while (size > 0 && status == STATUS_OK);
		if (pos > data.length)
			status = STATUS_FORMAT_ERROR;
	}

	private void readImage() {
		// Position and size of this image within the logical screen.
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		// Bit 6 marks interlacing. Bit 7 marks a local table that replaces the global one for this
		// image only.
		boolean interlace = (packed & 0x40) != 0;
		int[] table = globalTable;
		if ((packed & 0x80) != 0)
			table = readColorTable(2 << (packed & 7));
		if (status != STATUS_OK)
			return;
		// Neither a global nor a local table is present.
		if (table == null) {
			status = STATUS_FORMAT_ERROR;
			return;
		}

		int minCodeSize = read();
		if (status != STATUS_OK)
			return;
		byte[] lzw = readImageData();
		// Sized for the whole image, while count tells how many pixels the LZW data actually
		// filled.
		byte[] pixels = new byte[iw * ih];
		int count = decodeLzw(lzw, minCodeSize, pixels);

		// The order matters: the previous disposal runs first, then a disposal-3 frame saves the
		// canvas, then the frame is drawn. The later restore therefore returns the canvas to its
		// state before this frame.
		disposeLast();
		if (disposal == 3) {
			if (savedCanvas == null)
				savedCanvas = new int[canvas.length];
			System.arraycopy(canvas, 0, savedCanvas, 0, canvas.length);
		}
		drawPixels(pixels, count, table, ix, iy, iw, ih, interlace);

		// Every frame is a full logical-screen image, not just the changed rectangle.
		Bitmap bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
		frames.add(new DelayedFrame(this, bitmap, delay));

		// Remembers this image for the next disposeLast, and clears the control fields so they
		// apply to one image only.
		lastDisposal = disposal;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		disposal = 0;
		transparency = false;
		transIndex = 0;
		delay = 0;
		// a frame cut short by the end of the data is kept, and reading stops after it
		if (truncated)
			status = STATUS_FORMAT_ERROR;
	}

	/**
	 * Joins the data sub-blocks of one image. A block cut short by the end of the data keeps what
	 * is there and sets truncated.
	 */
	private byte[] readImageData() {
		int start = pos;
		int total = 0;
		int size;
		// Stays true unless a zero-length terminator block is found.
		truncated = true;
		// first pass measures, second pass copies
		while (pos < data.length) {
			size = data[pos++] & 0xFF;
			if (size == 0) {
				truncated = false;
				break;
			}
			// A block claiming more bytes than remain is cut to what is there, matching the clamp
			// in the copy pass.
			size = Math.min(size, data.length - pos);
			total += size;
			pos += size;
		}
		int end = pos;
		byte[] out = new byte[total];
		int n = 0;
		pos = start;
		while (n < total) {
			// The copy pass reads the same size bytes again. Clamping to total - n keeps a cut-off
			// last block from overrunning out.
			size = Math.min(data[pos++] & 0xFF, total - n);
			System.arraycopy(data, pos, out, n, size);
			n += size;
			pos += size;
		}
		// Leaves pos after the terminator, or at the end of the data.
		pos = end;
		return out;
	}

	/**
	 * Decodes variable-length LZW codes into colour indexes.
	 *
	 * @return how many pixels were decoded, fewer than out.length for short data
	 */
	private static int decodeLzw(byte[] in, int minCodeSize, byte[] out) {
		// The GIF limit: codes must fit in 12 bits.
		if (minCodeSize < 1 || minCodeSize > 11)
			return 0;
		// For example, minCodeSize 8 gives clear code 256, end code 257, first new code 258, and
		// codes starting 9 bits wide.
		int clearCode = 1 << minCodeSize;
		int endCode = clearCode + 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		// Holds one string in reverse: up to a 4096-entry chain plus the extra first byte for the
		// code being defined.
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clearCode; i++)
			suffix[i] = (byte) i;

		int codeSize = minCodeSize + 1;
		int next = clearCode + 2;
		int prev = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int inPos = 0;
		int outPos = 0;

		// Ends when out is full, the input runs out, the end code arrives, or a code is invalid.
		while (outPos < out.length) {
			while (bits < codeSize && inPos < in.length) {
				// Bytes are packed least significant first, so each code is taken from the low
				// bits of datum.
				datum |= (in[inPos++] & 0xFF) << bits;
				bits += 8;
			}
			if (bits < codeSize)
				break;
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;

			if (code == clearCode) {
				codeSize = minCodeSize + 1;
				next = clearCode + 2;
				prev = -1;
				continue;
			}
			if (code == endCode)
				break;
			// The first code after a clear must be a root and is output as is, without adding a
			// table entry.
			if (prev == -1) {
				if (code >= clearCode)
					break;
				out[outPos++] = suffix[code];
				prev = code;
				first = code;
				continue;
			}
			// A code above next cannot have been defined yet, so decoding stops.
			if (code > next)
				break;

			int top = 0;
			int cur = code;
			if (code == next) {
				// the code being defined: previous string plus its own first byte
				stack[top++] = (byte) first;
				cur = prev;
			}
			// Walks the prefix chain, pushing suffixes in reverse until a root code is reached.
			while (cur >= clearCode) {
				stack[top++] = suffix[cur];
				cur = prefix[cur];
			}
			first = suffix[cur] & 0xFF;
			stack[top++] = (byte) first;

			// Once 4096 codes exist, no entries are added and the width stays at 12 bits until a
			// clear code arrives.
			if (next < MAX_CODES) {
				prefix[next] = (short) prev;
				suffix[next] = (byte) first;
				next++;
				// With 9-bit codes, reading widens to 10 bits as soon as next reaches 512.
				if (next == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			prev = code;

			// Any part of the string that does not fit in out is dropped.
			while (top > 0 && outPos < out.length)
				out[outPos++] = stack[--top];
		}
		return outPos;
	}

	/**
	 * Applies the previous frame's disposal method to the canvas before the next frame is drawn.
	 */
	private void disposeLast() {
		// Disposal 2 clears only the previous image's rectangle, clipped to the canvas. Disposal 0
		// and 1 leave the canvas as drawn.
		if (lastDisposal == 2) {
			// restore to background: the area is cleared to transparent, as browsers do
			for (int y = lastY; y < lastY + lastH && y < height; y++) {
				for (int x = lastX; x < lastX + lastW && x < width; x++)
					canvas[y * width + x] = 0;
			}
		} else if (lastDisposal == 3 && savedCanvas != null) {
			System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
		}
	}

	private void drawPixels(byte[] pixels, int count, int[] table, int ix, int iy, int iw, int ih,
			boolean interlace) {
		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, then every 2nd from 1.
		int pass = 1;
		int step = 8;
		int line = 0;
		for (int row = 0; row < ih; row++) {
			int destRow = row;
			if (interlace) {
				// For ih = 10 the passes give rows 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9.
				while (line >= ih && pass < 4) {
					pass++;
					switch (pass) {
					case 2:
						line = 4;
						break;
					case 3:
						line = 2;
						step = 4;
						break;
					case 4:
						line = 1;
						step = 2;
						break;
					}
				}
				destRow = line;
				line += step;
			}
			int y = iy + destRow;
			// Rows below the screen are skipped, but src still counts them because it is derived
			// from row.
			if (y >= height)
				continue;
			int src = row * iw;
			for (int x = 0; x < iw; x++, src++) {
				// Pixels past count were never decoded, so drawing stops there.
				if (src >= count)
					return;
				int dx = ix + x;
				if (dx >= width)
					continue;
				int index = pixels[src] & 0xFF;
				// A transparent pixel leaves the canvas underneath showing.
				if (transparency && index == transIndex)
					continue;
				// An index beyond a small palette is skipped rather than throwing.
				if (index < table.length)
					canvas[y * width + dx] = table[index];
			}
		}
	}
}
