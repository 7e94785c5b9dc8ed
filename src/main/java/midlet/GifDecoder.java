/*
 * Decodes a GIF stream into full-screen frame images with delays. decode resets state and calls
 * readHeader for the screen size and global colors, then readFrames walks the blocks. A graphic
 * control extension sets disposal, transparency and delay for the next image, and each image
 * descriptor is LZW-decoded into pixelData, then composed by buildFrame over the previous frame.
 * Errors go into status instead of being thrown, and the reading loops stop once it is set. The
 * getters read what decode stored.
 */
package midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class GifDecoder {

	/**
	 * Codes are at most 12 bits wide, so the tables hold 4096 entries.
	 */
	private static final int MAX_STACK_SIZE = 4096;
	private DataInputStream input;
	/**
	 * 0 while all is well, 1 after a read or format error, 2 for a null stream; decode returns it.
	 */
	private int status;
	private Marker owner;
	private int screenWidth;
	private int screenHeight;
	private boolean hasGlobalColorTable;
	private int globalColorTableSize;
	private int[] globalColorTable;
	private int[] localColorTable;
	private int[] activeColorTable;
	private int bgColorIndex;
	private int bgColor;
	/**
	 * Background saved when a frame is finished; disposal 2 clears that frame's area with it.
	 */
	private int bgFillColor;
	private boolean hasLocalColorTable;
	private boolean interlaced;
	private int localColorTableSize;
	private int imageLeft;
	private int imageTop;
	private int imageWidth;
	private int imageHeight;
	private int prevLeft;
	private int prevTop;
	private int prevWidth;
	private int prevHeight;
	private Image currentImage;
	private Image previousImage;
	private byte[] blockBuffer;
	private int blockSize;
	/**
	 * Set by the current graphic control block; lastDisposal is the previous frame's value,
	 * applied by buildFrame.
	 */
	private int disposalMethod;
	private int lastDisposal;
	private boolean transparencyFlag;
	private int frameDelay;
	private int transparentIndex;
	private short[] prefixTable;
	private byte[] suffixTable;
	private byte[] pixelStack;
	/**
	 * Color index per pixel of the current frame, row by row; it is grown only for a larger frame.
	 */
	private byte[] pixelData;
	private int[] pixels;
	private int[] previousPixels;
	private Vector frames;
	private int frameCount;

	public GifDecoder(AdLoader loader, Marker owner) {
		blockBuffer = new byte[256];
		blockSize = 0;
		disposalMethod = 0;
		lastDisposal = 0;
		transparencyFlag = false;
		frameDelay = 0;
		this.owner = owner;
	}

	/**
	 * Delay is in milliseconds (GIF hundredths times 10); an index out of range gives -1.
	 */
	public final int getFrameDelay(int index) {
		frameDelay = -1;
		if(index >= 0 && index < frameCount) {
			frameDelay = ((ImageEntry)frames.elementAt(index)).delay;
		}
		return frameDelay;
	}

	public final int getFrameCount() {
		return frameCount;
	}

	/**
	 * Starts from currentImage, copies in a base frame when lastDisposal asks for one, then writes
	 * pixelData through activeColorTable and replaces currentImage.
	 */
	private void buildFrame() {
		int pass = 1;
		int blockHeight = 8;
		int lastY = 0;
		try {
			pixels = new int[screenWidth * screenHeight];
			currentImage.getRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
		} catch(Exception exception) {
			System.out.println((new StringBuffer()).append("setPixel error - ").append(exception.toString()).toString());
		}
		if(lastDisposal > 0) {
			// Disposal 3 uses the frame before the previous one: frameCount already counts this
			// frame, so the third frame gets frame 0 and the first two frames get no base.
			if(lastDisposal == 3) {
				int i;
				if((i = frameCount - 2) > 0) {
					previousImage = getFrame(i - 1);
				} else {
					previousImage = null;
				}
			}
			if(previousImage != null) {
				try {
					previousPixels = new int[screenWidth * screenHeight];
					previousImage.getRGB(previousPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
				} catch(Exception exception1) {
					System.out.println((new StringBuffer()).append("setPixel error - ").append(exception1.toString()).toString());
				}
				System.arraycopy(previousPixels, 0, pixels, 0, screenWidth * screenHeight);
				if(lastDisposal == 2) {
					int color = 0;
					// The cleared area becomes transparent 0 if this frame has a transparent
					// color, else the saved background.
					if(!transparencyFlag) {
						color = bgFillColor;
					}
					for(int row = 0; row < prevHeight; row++) {
						int y = prevTop + row;
						if(y >= screenHeight) {
							break;
						}
						int pos = y * screenWidth + prevLeft;
						int end = pos + prevWidth;
						int lineEnd = (y + 1) * screenWidth;
						if(end > lineEnd) {
							end = lineEnd;
						}
						for(; pos < end; pos++) {
							pixels[pos] = color;
						}
					}
				}
			}
		}
		for(int line = 0; line < imageHeight; line++) {
			int y = line;
			// Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th
			// from 2, every 2nd from 1; a height of 10 gives rows 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
			if(interlaced) {
				if(lastY >= imageHeight) {
					pass++;
					switch(pass) {
						case 2: // '\002'
							lastY = 4;
							break;

						case 3: // '\003'
							lastY = 2;
							blockHeight = 4;
							break;

						case 4: // '\004'
							lastY = 1;
							blockHeight = 2;
							break;
					}
				}
				y = lastY;
				lastY += blockHeight;
			}
			if((y += imageTop) < screenHeight) {
				int lineStart = y * screenWidth;
				int x1 = lineStart + imageLeft;
				int x2 = x1 + imageWidth;
				// clip the row at the right edge of the screen
				if(lineStart + screenWidth < x2) {
					x2 = lineStart + screenWidth;
				}
				int dataIdx = line * imageWidth;
				for(; x1 < x2; x1++) {
					int colorValue;
					// Opaque entries always carry alpha 0xff, so 0 is only the zeroed transparent
					// entry or an unused slot, and such pixels keep the base underneath.
					if((colorValue = activeColorTable[pixelData[dataIdx++] & 0xff]) != 0) {
						pixels[x1] = colorValue;
					}
				}
			}
		}
		currentImage = Image.createRGBImage(pixels, screenWidth, screenHeight, false);
	}

	public final Image getFrame(int index) {
		Image frame =null;
		if(index >= 0 && index < frameCount) {
			frame = ((ImageEntry)frames.elementAt(index)).image;
		}
		return frame;
	}

	public final int decode(DataInputStream stream) {
		status = 0;
		frameCount = 0;
		frames = new Vector();
		globalColorTable = null;
		localColorTable = null;
		// Nothing of an earlier stream lies under the first frame.
		lastDisposal = 0;
		transparencyFlag = false;
		if(stream != null) {
			input = stream;
			readHeader();
			if(!hasError()) {
				readFrames();
				if(frameCount < 0) {
					status = 1;
				}
			}
		} else {
			status = 2;
		}
		try {
			if(stream != null) {
				stream.close();
			}
		} catch(IOException ioexception) {
		}
		return status;
	}

	private boolean hasError() {
		return status != 0;
	}

	private int readByte() {
		int value = 0;
		try {
			// End of stream returns -1 unchanged, so readShort yields a negative value that the
			// size checks catch; only an IOException sets status.
			value = input.read();
		} catch(IOException ioexception) {
			status = 1;
		}
		return value;
	}

	/**
	 * Reads a size byte, then that many bytes into blockBuffer (256 bytes fits the maximum of
	 * 255); a short block sets status.
	 */
	private int readBlock() {
		int i = 0;
		blockSize = readByte();
		if(blockSize > 0) {
			try {
				do {
					if(i >= blockSize) {
						break;
					}
					int count;
					if((count = input.read(blockBuffer, i, blockSize - i)) == -1) {
						break;
					}
					i += count;
				} while(true);
			} catch(IOException ioexception) {
			}
			if(i < blockSize) {
				status = 1;
			}
		}
		return i;
	}

	/**
	 * Returns null on a short read. Otherwise the table always has 256 entries, so any byte index
	 * is in range, and entries past colorCount stay 0.
	 */
	private int[] readColorTable(int colorCount) {
		int[] table = null;
		int len = colorCount * 3;
		byte[] buffer = new byte[len];
		int rlen = 0;
		try {
			for(rlen = 0; rlen < len; rlen++) {
				buffer[rlen] = input.readByte();
			}
		} catch(IOException ioexception) {
		}
		if(rlen < len) {
			status = 1;
		} else {
			int colorLen = 256;
			table = new int[colorLen];
			int colIdx = 0;
			int bufIdx = 0;
			while(colIdx < colorCount) {
				int r = buffer[bufIdx++] & 0xff;
				int g = buffer[bufIdx++] & 0xff;
				int b = buffer[bufIdx++] & 0xff;
				// Bytes 0x12, 0x34, 0x56 become opaque 0xff123456.
				table[colIdx++] = 0xff000000 | r << 16 | g << 8 | b;
			}
		}
		return table;
	}

	private void readFrames() {
		boolean done = false;
		while(!done && !hasError()) {
			int blockCode = 0;
			if((blockCode = readByte()) != 0) {
				switch(blockCode) {
					case 33: // '!'
						switch(readByte()) {
							// Graphic control: the size byte is skipped, disposal comes from bits
							// 2-4 (0 becomes 1), transparency from bit 0, then delay, transparent
							// index and terminator.
							case 249: {
								readByte();
								int packed = readByte();
								disposalMethod = (packed & 0x1c) >> 2;
								if(disposalMethod == 0) {
									disposalMethod = 1;
								}
								transparencyFlag = (packed & 1) != 0;
								frameDelay = readShort() * 10;
								transparentIndex = readByte();
								readByte();
								break;
							}
							case 255: {
								// Reads the 11-byte identifier sub-block; the rest of the
								// extension is skipped either way.
								readBlock();
								String app = "";
								for(int appIdx = 0; appIdx < 11; appIdx++) {
									app = (new StringBuffer()).append(app).append((char) blockBuffer[appIdx]).toString();
								}
								if(app.equals("NETSCAPE2.0")) {
									skipBlocks();
								} else {
									skipExtensionBlocks();
								}
								break;
							}
							default:
								skipExtensionBlocks();
								break;
						}
						break;
					case 44: // ','
						imageLeft = readShort();
						imageTop = readShort();
						imageWidth = readShort();
						imageHeight = readShort();
						// Negative values mean end of stream; the long product keeps width times
						// height within int.
						if(imageLeft < 0 || imageTop < 0 || imageWidth < 0 || imageHeight < 0
								|| (long) imageWidth * imageHeight > Integer.MAX_VALUE) {
							status = 1;
						}
						int fl = readByte();
						hasLocalColorTable = (fl & 0x80) != 0;
						interlaced = (fl & 0x40) != 0;
						// 2 << n gives 2 colors for n = 0 and 256 for n = 7.
						localColorTableSize = 2 << (fl & 7);
						if(hasLocalColorTable) {
							localColorTable = readColorTable(localColorTableSize);
							activeColorTable = localColorTable;
						} else {
							activeColorTable = globalColorTable;
							// A background index equal to the transparent index makes the
							// background transparent.
							if(bgColorIndex == transparentIndex) {
								bgColor = 0;
							}
						}
						int prevTransColor = 0;
						// The transparent entry is zeroed in the shared table so buildFrame skips
						// it, and restored after the frame so later frames see the real color.
						if(activeColorTable == null || (transparencyFlag && (transparentIndex < 0 || transparentIndex >= activeColorTable.length))) {
							status = 1;
						} else if(transparencyFlag) {
							prevTransColor = activeColorTable[transparentIndex];
							activeColorTable[transparentIndex] = 0;
						}
						if(!hasError()) {
							int pixelCount = imageWidth * imageHeight;
							if(pixelData == null || pixelData.length < pixelCount) {
								pixelData = new byte[pixelCount];
							}
							if(prefixTable == null) {
								prefixTable = new short[MAX_STACK_SIZE];
							}
							if(suffixTable == null) {
								suffixTable = new byte[MAX_STACK_SIZE];
							}
							if(pixelStack == null) {
								pixelStack = new byte[MAX_STACK_SIZE + 1];
							}
							int dataSize = readByte();
							// Above 11 the codes would outgrow the 4096-entry tables.
							if(dataSize < 0 || dataSize > 11) {
								status = 1;
								break;
							}
							// For dataSize 2: clear 4, end 5, first free code 6, codes 3 bits
							// wide.
							int clearCode = 1 << dataSize;
							int endCode = clearCode + 1;
							int availCode = clearCode + 2;
							int oldCode = -1;
							int codeSize = dataSize + 1;
							int codeMask = (1 << codeSize) - 1;
							for(int readCode = 0; readCode < clearCode; readCode++) {
								prefixTable[readCode] = 0;
								suffixTable[readCode] = (byte) readCode;
							}
							int byteStart = 0;
							int idx = 0;
							int stackTop = 0;
							int first = 0;
							int count = 0;
							int bitBuffer = 0;
							int bits = 0;
							int pixCount = 0;
							// One pixel is popped per pass; a new code is read only when the stack
							// is empty.
							while(pixCount < pixelCount) {
								if(stackTop == 0) {
									// Bytes enter bitBuffer low bits first; a missing or empty
									// sub-block ends the frame early.
									if(bits < codeSize) {
										if(count == 0) {
											count = readBlock();
											if(count <= 0) {
												break;
											}
											byteStart = 0;
										}
										bitBuffer += (blockBuffer[byteStart] & 0xff) << bits;
										bits += 8;
										byteStart++;
										count--;
										continue;
									}
									int code = bitBuffer & codeMask;
									bitBuffer >>= codeSize;
									bits -= codeSize;
									// A code past the next free slot is invalid and the end code
									// finishes the image; both stop decoding.
									if(code > availCode || code == endCode) {
										break;
									}
									if(code == clearCode) {
										codeSize = dataSize + 1;
										codeMask = (1 << codeSize) - 1;
										availCode = clearCode + 2;
										oldCode = -1;
										continue;
									}
									// The first code after a clear is a literal and defines no
									// entry.
									if(oldCode == -1) {
										pixelStack[stackTop++] = suffixTable[code];
										oldCode = code;
										first = code;
										continue;
									}
									int inCode = code;
									// A code equal to the next free slot is the previous string
									// plus its own first pixel, so first is pushed and oldCode is
									// expanded.
									if(code == availCode) {
										pixelStack[stackTop++] = (byte) first;
										code = oldCode;
									}
									// Suffixes are pushed along the prefix chain, so popping
									// yields the string in order.
									for(; code > clearCode; code = prefixTable[code]) {
										pixelStack[stackTop++] = suffixTable[code];
									}
									first = suffixTable[code] & 0xff;
									if(availCode >= MAX_STACK_SIZE) {
										break;
									}
									pixelStack[stackTop++] = (byte) first;
									prefixTable[availCode] = (short) oldCode;
									suffixTable[availCode] = (byte) first;
									availCode++;
									// Width grows at each power of two, up to 12 bits: codeSize 3,
									// mask 7 and availCode 8 give width 4 and mask 15.
									if((availCode & codeMask) == 0 && availCode < MAX_STACK_SIZE) {
										codeSize++;
										codeMask += availCode;
									}
									oldCode = inCode;
								}
								stackTop--;
								pixelData[idx++] = pixelStack[stackTop];
								pixCount++;
							}
							// Pixels left undecoded take index 0.
							for(int fill = idx; fill < pixelCount; fill++) {
								pixelData[fill] = 0;
							}
							skipExtensionBlocks();
							if(!hasError()) {
								frameCount++;
								currentImage = Image.createImage(screenWidth, screenHeight);
								buildFrame();
								frames.addElement(new ImageEntry(this, currentImage, frameDelay));
								if(transparencyFlag) {
									activeColorTable[transparentIndex] = prevTransColor;
									// A graphic control block covers only the frame after it.
									transparencyFlag = false;
								}
								// Kept for the next frame's disposal in buildFrame.
								lastDisposal = disposalMethod;
								prevLeft = imageLeft;
								prevTop = imageTop;
								prevWidth = imageWidth;
								prevHeight = imageHeight;
								previousImage = currentImage;
								bgFillColor = bgColor;
								localColorTable = null;
							}
						}
						break;
					// The trailer ends the stream; any other unknown byte is a format error.
					case 59: // ';'
						done = true;
						break;
					default:
						status = 1;
						break;
				}
			}
		}
	}

	private void readHeader() {
		String gif = "";
		for(int idx = 0; idx < 6; idx++) {
			gif = (new StringBuffer()).append(gif).append((char) readByte()).toString();
		}
		// Only the GIF prefix is checked; the version bytes are not compared.
		if(!gif.startsWith("GIF")) {
			status = 1;
			return;
		}
		screenWidth = readShort();
		screenHeight = readShort();
		if(screenWidth < 0 || screenHeight < 0 || (long) screenWidth * screenHeight > Integer.MAX_VALUE) {
			status = 1;
			return;
		}
		// Flags hold the global table bit and size exponent; then come the background index and a
		// skipped byte.
		int fl = readByte();
		hasGlobalColorTable = (fl & 0x80) != 0;
		globalColorTableSize = 2 << (fl & 7);
		bgColorIndex = readByte();
		readByte();
		if(hasGlobalColorTable && !hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			if(globalColorTable != null && bgColorIndex >= 0 && bgColorIndex < globalColorTable.length) {
				bgColor = globalColorTable[bgColorIndex];
			}
		}
	}

	/**
	 * Reads sub-blocks until a size of 0 or less, or an error.
	 */
	private void skipBlocks() {
		do {
			readBlock();
		} while(blockSize > 0 && !hasError());
	}

	private int readShort() {
		return readByte() | readByte() << 8;
	}

	private void skipExtensionBlocks() {
		do {
			readBlock();
		} while(blockSize > 0 && !hasError());
	}

}
