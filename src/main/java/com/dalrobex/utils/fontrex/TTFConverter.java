/*
 * Builds a bitmap font sprite from a TrueType file from the command line. main calls parseParams,
 * which fills the static option fields. It then fills in defaults for missing text, output
 * directory and size, renders the characters into a TTFCharset and exports it through a
 * FontpressTransformer as out.png. A second group of helpers packs metadata into opaque pixels:
 * initMeta must create metaBos and metaDos before addMetaInt, addMetaChar or getMetaImage touch
 * them. getMetaImage frames the pixel block and adds a CRC, and findMetaData finds that block
 * again in an image by its signature and checks the CRC.
 */
package com.dalrobex.utils.fontrex;

import com.dalrobex.utils.fontrex.trasformer.FontpressTransformer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TTFConverter {
	private static BufferedImage bi;
	private static Graphics2D g;
	private static File fileFont;
	private static File outdir;
	/**
	 * A value of -1 marks the size as unset, and main turns any negative size into 10.
	 */
	private static int fontSize = -1;
	private static String text;
	private static boolean useAntialiasing = false;
	private static int bgColor = 0x0;
	private static int fgColor = 0xffffffff;

	/**
	 * A negative value widens the left margin and a positive value widens the right one, so -hsp
	 * -3 gives margins 5/2 and -hsp 3 gives 2/5.
	 */
	private static int addHSpacing;

	/**
	 * Gates every metadata write: when false, initMeta and the addMeta methods return without
	 * touching metaDos.
	 */
	private static boolean createStructuredFontSprite = true;
	private static boolean horizontalLayout = true;

	/**
	 * Together with curArg, this is the cursor that fetchNextArgument advances through the command
	 * line.
	 */
	private static String args[];
	private static int curArg;

	private static ByteArrayOutputStream metaBos;
	private static DataOutputStream metaDos;
	/**
	 * The eight signature characters open every metadata block, and their count is also the
	 * default width of that block in pixels.
	 */
	private static final char[] META_SIGN = "RpFntImg".toCharArray();

	public static void main(String[] args) {
		parseParams(args);
		if (fileFont == null) {
			System.out.println("ttf font not specified");
			System.exit(1);
		}

		if (text == null) {
			// Default set: every printable ASCII character from space to tilde.
			text = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
		}
		if (outdir == null) {
			outdir = new File(".");
		}

		try {
			TTFCharset charset = new TTFCharset();
			if (fontSize < 0) {
				fontSize = 10;
			}
			charset.setFont(fileFont);
			charset.setSize(fontSize);
			charset.setBgColor(bgColor);
			charset.setFgColor(fgColor);
			charset.setDrawMethod(TTFCharset.DRAW_CHAR);
			charset.setUseAntiAliasing(useAntialiasing);
			charset.addAllChars(text);

			outdir.mkdirs();
			FontpressTransformer fontpress = new FontpressTransformer(true);
			// With the default hsp of 0 this gives a 2-pixel margin on every side.
			fontpress.setMargins(2 - Math.min(addHSpacing, 0), 2 + Math.max(addHSpacing, 0), 2, 2);

			fontpress.export(charset, new File(outdir, "out.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void parseParams(String[] params) {
		args = params;
		curArg = 0;
		// Scanning stops when fetchNextArgument(false) returns null, and unrecognised arguments
		// are skipped without a message.
		for (String s; (s = fetchNextArgument(false)) != null;) {
			if (s.equals("-?")) {
				System.out.println("Parameters:");
				System.out.println("-ttf <fft font file>");
				System.out.println("-size <desired font size>");
				System.out
						.println("-bg <background color with alpha> : background color, i.e. -bg 0xff0000ff");
				System.out
						.println("-fg <foreground color with alpha> : foreground color, i.e. -fg 0x80ffffff, but if alpha equals zero, it automatically set to 0xff");
				System.out.println("-aa to use antialiasing");
				System.out
						.println("-hsp <value> : additional horizontal spacing, negative value for left symbols side, positive for right");
				System.out.println("-file <text file> : file to grab used letters from");
				System.out.println("-outdir <directory> : directory to store resulting files");
			} else if (s.equals("-ttf")) {
				fileFont = new File(fetchNextArgument(true));
			} else if (s.equals("-size")) {
				fontSize = fetchInt();
			} else if (s.equals("-bg")) {
				bgColor = fetchInt();
			} else if (s.equals("-fg")) {
				fgColor = fetchInt();
				// A colour with zero alpha becomes opaque, so -fg 0x00ff00 is stored as
				// 0xff00ff00.
				if (fgColor >>> 24 == 0) {
					fgColor |= 0xff000000;
				}
			} else if (s.equals("-aa")) {
				useAntialiasing = true;
			} else if (s.equals("-hsp")) {
				addHSpacing = fetchInt();
			} else if (s.equals("-outdir")) {
				outdir = new File(fetchNextArgument(true));
			} else if (s.equals("-file")) {
				String str = fetchNextArgument(true);
				File file = new File(str);
				if (!file.isFile()) {
					System.out.println("file " + str + " not found");
					System.exit(1);
				}
				DataInputStream dis = null;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					dis = new DataInputStream(fis);
					byte[] bytes = new byte[(int) file.length()];
					dis.readFully(bytes);
					text = new String(bytes, "UTF-8");
				} catch (Exception e) {
					System.out.println("could not read file " + str);
					System.exit(1);
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
						if (dis != null) {
							dis.close();
						}
					} catch (Exception e2) {
					}

				}
			}
		}
	}

	private static int fetchInt() {
		// Upper-casing lets both "0x" and "0X" select hex. Parsing as long and then casting lets
		// 0xffffffff through as the int -1.
		String str = fetchNextArgument(true).toUpperCase();
		int base = 10;
		if (str.startsWith("0X")) {
			str = str.substring(2);
			base = 16;
		}
		return (int) Long.parseLong(str, base);
	}

	/**
	 * Returns the next argument and advances the cursor. At the end of the arguments it exits with
	 * status 1 if the value was required, and returns null otherwise.
	 */
	private static String fetchNextArgument(boolean obligatory) {
		if (curArg < args.length) {
			return args[curArg++];
		} else {
			if (obligatory) {
				System.out.println("missing parameter");
				System.exit(1);
			}
		}
		return null;
	}

	private static void initMeta() {
		if (!createStructuredFontSprite) {
			return;
		}
		metaBos = new ByteArrayOutputStream();
		metaDos = new DataOutputStream(metaBos);

		// Writes the signature as the first eight pixels, which is what findMetaData scans for.
		for (int i = -1; ++i < META_SIGN.length;) {
			addMetaChar(META_SIGN[i]);
		}
	}

	private static void addMetaInt(int i) {
		if (!createStructuredFontSprite) {
			return;
		}
		// The high 16 bits go first and the low 16 bits second, matching the order in which
		// findMetaData shifts them back into storedCrc.
		char ch = (char) (i >>> 16);
		addMetaChar(ch);
		ch = (char) (i & 0xffff);
		addMetaChar(ch);
	}

	private static void addMetaChar(char ch) {
		if (!createStructuredFontSprite) {
			return;
		}

		// spreads the char's bits over the colour channels of one opaque pixel
		char higher = (char) (ch & 0xf0);
		char lower = (char) (ch & 0xf);
		char highByte = (char) (ch & 0xff00);
		// For 'R' (0x52) this gives 0xff050002: the high nibble goes to the red channel's low
		// nibble, the low nibble to blue, and the high byte to green. The red and blue upper
		// nibbles stay zero.
		int i = (higher << 12);
		i |= highByte;
		i |= lower;
		i |= 0xff000000;

		try {
			metaDos.writeInt(i);
		} catch (IOException e) {
			System.out.println("problems when writing image meta info");
			System.exit(1);
		}
	}

	private static BufferedImage getMetaImage(int minSize) {
		// the two frame rectangles take 2 pixels on each side
		minSize -= 4;
		// 8 extra bytes are reserved for the trailing crc value
		final int lengthBos = metaBos.size() + 8;
		int widthBase = META_SIGN.length;
		// The row count is the pixel count divided by the width, rounded up. With 40 bytes
		// written, lengthBos is 48, which is 12 pixels, so 2 rows of 8.
		int rows = ((lengthBos / 4 - 1) / widthBase + 1);
		if (rows > minSize) {
			rows = minSize;
			widthBase = ((lengthBos / 4 - 1) / rows + 1);
		}
		// Pads with zero characters so that, once the two CRC pixels are added, the block fills
		// width times rows exactly. In the example it pads to 56 bytes, and the CRC brings it to
		// 64 bytes, or 16 pixels.
		while (metaBos.size() < widthBase * rows * 4 - 8) {
			addMetaChar((char) 0);
		}
		byte[] array = metaBos.toByteArray();

		// The CRC covers every byte before the CRC pixels, the same range findMetaData checks with
		// bb.length - 8.
		int crc = crc(array, 0, array.length);
		addMetaInt(crc);

		array = metaBos.toByteArray();
		int sz = array.length / 4;
		int[] data = new int[sz];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array));
		int cur = 0;
		try {
			for (; dis.available() > 0;) {
				data[cur++] = dis.readInt();
			}
		} catch (Exception e) {
		}

		// A black outer frame and a white inner frame surround the data, which starts at (2,2).
		BufferedImage img = new BufferedImage(widthBase + 4, minSize + 4,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		g2d.setColor(Color.BLACK);

		g2d.drawRect(0, 0, widthBase + 3, rows + 3);

		g2d.setColor(Color.WHITE);
		g2d.drawRect(1, 1, widthBase + 1, rows + 1);

		img.setRGB(2, 2, widthBase, rows, data, 0, widthBase);

		return img;
	}

	public static byte[] findMetaData(BufferedImage bi) {
		int metaSignLen = META_SIGN.length;
		int w = bi.getWidth();
		int h = bi.getHeight();
		int sz = w * h;
		int[] data = new int[w * h];
		bi.getRGB(0, 0, w, h, data, 0, w);

		int offset = 0;
		int i = 0;
		int fx = -1;
		int fy = -1;
		int width = -1;
		int height = -1;
		for (; offset < sz;) {
			int rgba = data[offset++];
			// Reverses addMetaChar: it keeps the green byte and the blue low nibble, and moves the
			// red low nibble back into bits 4 to 7.
			char ch = (char) (rgba & 0xff0f | ((rgba >> 12) & 0xf0));

			if (META_SIGN[i++] != ch) {
				i = 0;
				continue;
			}
			if (i != META_SIGN.length) {
				continue;
			}

			// The block origin is the pixel where the signature began, in row-major order.
			fx = (offset - metaSignLen) % w;
			fy = (offset - metaSignLen) / w;
			width = metaSignLen;
			height = 1;

			// found horizontal border
			for (; (data[offset++] & 0xf000f0) == 0;) {
				++width;
			}
			// offset pointed after non-border pixel of first line

			// check vertical
			offset -= width;
			for (; (data[offset += w] & 0xf000f0) == 0;) {
				++height;
			}

			break;
		}

		if (width > 0) {
			data = new int[width * height];
			bi.getRGB(fx, fy, width, height, data, 0, width);

			byte[] bb = new byte[data.length * 4];
			for (int j = -1; ++j < data.length;) {
				bb[j * 4] = (byte) (data[j] >>> 24);
				bb[j * 4 + 1] = (byte) (data[j] >>> 16 & 0xff);
				bb[j * 4 + 2] = (byte) (data[j] >>> 8 & 0xff);
				bb[j * 4 + 3] = (byte) (data[j] & 0xff);
			}

			// Checks everything except the last two pixels, which hold the stored CRC.
			int crc = crc(bb, 0, bb.length - 8);

			int storedCrc = 0;
			bb = new byte[data.length * 2];
			// Each pixel decodes to one 16-bit character. After the loop, storedCrc holds the last
			// two, which are the CRC high and low halves, and bb holds the decoded characters as
			// big-endian byte pairs.
			for (int j = -1; ++j < data.length;) {
				storedCrc <<= 16;
				storedCrc |= (data[j] & 0xff0f | ((data[j] >> 12) & 0xf0));
				bb[j * 2] = (byte) (storedCrc >>> 8);
				bb[j * 2 + 1] = (byte) storedCrc;
			}

			if (crc != storedCrc) {
				return null;
			}

			return bb;
		}

		return null;
	}

	/**
	 * Byte-wise CRC-32 lookup table, filled once when the class loads.
	 */
	public static int[] crcTable = new int[256];

	static {
		for (int i = 256; --i >= 0;) {
			int c = i;
			for (int j = 8; --j >= 0;) {
				boolean b = (c & 1) != 0;
				c = (b ? 0xEDB88320 : 0x00) ^ (c >>> 1);
			}
			crcTable[i] = c;
		}
	}

	private static int crc(byte[] data, int off, int len) {
		// Starts from all ones and inverts the result at the end, so one call gives the finished
		// CRC-32 of data[off, off+len).
		int crc = 0xffffffff;
		while (len-- > 0) {
			crc = crcTable[(crc ^ data[off++]) & 0xFF] ^ (crc >>> 8);
		}

		crc = ~crc;

		return crc;
	}

	public static int crc(byte[] data, int crc) {
		// Undoes the final inversion of a previous result so the CRC can be continued: crc(b,
		// crc(a, 0)) equals the CRC of a followed by b, and a start value of 0 gives the same
		// result as the three-argument form.
		crc = ~crc;
		for (int i = -1, len = data.length; ++i < len;) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}
}
