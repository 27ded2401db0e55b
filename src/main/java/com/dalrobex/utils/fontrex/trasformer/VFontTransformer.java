/*
 * Exports a charset as a VFont file that stores each glyph as horizontal and vertical line strokes
 * rather than pixels. export writes two height bytes, the characters as a UTF string, a padded
 * width per symbol, a stroke count per symbol and then all strokes. splitSymbol turns each glyph's
 * 0/1 bitmap into a short stroke list. Import is not supported, and both paths first require the
 * file set by configure.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/*
 * Arguments for VFont exporter
 * -file - file name
 * -mg - margins
 * -sp - space size
 * -sf - symbols file
 */
public class VFontTransformer extends AbstractTransformer {
	// transformer id
	static String ID = "vfont";

	// exported file
	protected File file;
	/**
	 * Width used for a space in the width table when -sp is not given.
	 */
	protected int spaceSize = 2;

	// constructor
	public VFontTransformer(boolean isExporter) {
		super(isExporter);
	}

	public AbstractCharset process(AbstractCharset charset, List prevTransformers, List nextTransformers) {
		if (file == null) {
			Fontrex.error(ID + " file parameter not specified");
		}
		if (isExporter) {
			try {
				export(selectSymbols(charset), file);
			} catch (Exception e) {
				Fontrex.error(e.getMessage());
			}
		} else {
			Fontrex.error(ID + " import not supported");
		}
		return charset;
	}

	public void configure(Arguments args) {
		// Default margins are set before parsing, so a -mg on the command line replaces them.
		setMargins(0, 1, 0, 0);
		if (isExporter) {
			while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
				String arg = args.fetchArgument();
				if ("-file".equals(arg)) {
					file = new File(args.fetchArgument());
				} else if ("-sp".equals(arg)) {
					spaceSize = args.fetchInt();
				} else if ("-sf".equals(arg)) {
					text = parseSymbolsFile(args);
				} else if ("-mg".equals(arg)) {
					setMargins(args.fetchInt(), args.fetchInt(), args.fetchInt(), args.fetchInt());
				}
			}
		}
	}

	public void export(AbstractCharset charset, File outFile) throws Exception {
		createParentDir(outFile);
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(outFile));
		final Rectangle maxBounds = charset.getMaxBounds();
		// The first byte is the full padded cell height, and the second is the charset height plus
		// the top margin minus 2.
		out.writeByte(maxBounds.height + marginTop + marginBottom);
		out.writeByte(maxBounds.height + marginTop - 2);
		int len = 0;
		int no = 0;
		final byte[] widths = new byte[charset.getCharsNum()];
		final StringBuffer str = new StringBuffer();
		// widths map
		for (Iterator iter = charset.getCharsIterator(); iter.hasNext();) {
			final Symbol symbol = (Symbol) iter.next();
			final char chr = symbol.getChar();
			final int w = chr == ' ' ? spaceSize : charset.getSymbolBounds(symbol).width;
			len += w;
			str.append(chr);
			widths[no++] = (byte) (w + marginLeft + marginRight);
		}
		// map out
		out.writeUTF(str.toString());
		out.write(widths);
		// bitmaps
		final List symbols = new ArrayList();
		for (Iterator iter = charset.getCharsIterator(); iter.hasNext();) {
			final Symbol symbol = (Symbol) iter.next();
			final Rectangle bounds = charset.getSymbolBounds(symbol);
			// Each glyph bitmap spans its box width and the full charset height, sampled from the
			// charset top so all glyphs share vertical alignment, and opaque pixels become 1.
			final byte[] bitmap = new byte[bounds.width * maxBounds.height];
			for (int y = -1; ++y < maxBounds.height;) {
				for (int x = -1; ++x < bounds.width;) {
					if (symbol.isPixelOpaque(x + bounds.x, y + symbol.charsetMaxBounds.y)) {
						bitmap[y * bounds.width + x] = 1;
					}
				}
			}
			final List strokes = splitSymbol(bitmap, bounds.width, 0, bounds.width, maxBounds.height);
			symbols.add(strokes);
			// Stroke counts for all symbols come before all stroke data, and write keeps only the
			// low byte.
			out.write(strokes.size());
		}
		// запись штрихов
		for (Iterator iter = symbols.iterator(); iter.hasNext();) {
			final List strokes = (List) iter.next();
			for (Iterator iter2 = strokes.iterator(); iter2.hasNext();) {
				final Stroke stroke = (Stroke) iter2.next();
				// Each stroke is two bytes of 4-bit values: x and y with margins, then width and
				// height, which is len by 1 for horizontal and 1 by len for vertical. A horizontal
				// stroke at x 2, y 3 with len 4 and zero margins gives 0x23 and 0x41, and values
				// above 15 spill into the neighbouring nibble.
				out.write((stroke.x + marginLeft) << 4 | stroke.y + marginTop);
				out.write((stroke.isHorizontal ? stroke.len : 1) << 4 | (stroke.isHorizontal ? 1 : stroke.len));
			}
		}
		out.close();
	}

	/**
	 * Collects every maximal horizontal and vertical run of set pixels and sorts them longest
	 * first. Each stroke then claims its pixels by clearing them in bitmap, so later strokes are
	 * trimmed to what is still set. x0 is the start offset into bitmap, and x1 and y1 clip the
	 * width and the row count.
	 */
	private static List splitSymbol(final byte[] bitmap, final int bWidth, final int x0, final int x1, final int y1) {
		final List buf = new ArrayList();
		if (bWidth <= 0) return buf;
		final int rx1 = Math.min(x1, bWidth - x0 % bWidth);
		final int ry1 = Math.min(y1, bitmap.length / bWidth - x0 / bWidth);
		// определение горизонтальных участков
		for (int y = ry1; --y >= 0;) {
			int len = 0;
			for (int x = rx1; --x >= -1;) {
				if ((x >= 0) && (bitmap[x0 + y * bWidth + x] != 0)) len++;
				else {
					if (len > 0) {
						buf.add(new Stroke(x + 1, y, len, true));
						len = 0;
					}
				}
			}
		}
		// определение вертикальных участков
		for (int x = rx1; --x >= 0;) {
			int len = 0;
			for (int y = ry1; --y >= -1;) {
				if ((y >= 0) && (bitmap[x0 + y * bWidth + x] != 0)) len++;
				else {
					if (len > 0) {
						buf.add(new Stroke(x, y + 1, len, false));
						len = 0;
					}
				}
			}
		}
		// покрытие участков
		Collections.sort(buf);
		final Object[] cover = new Object[bitmap.length];
		for (ListIterator iter = buf.listIterator(); iter.hasNext();) {
			final Stroke stroke = (Stroke) iter.next();
			// концы участка, уже покрытые другими участками, отсекаются; полностью покрытый участок удаляется
			final int len0 = stroke.len;
			final int sx = x0 + stroke.y * bWidth + stroke.x;
			final int dx = stroke.isHorizontal ? 1 : bWidth;
			// leftCapture and rightCapture count already cleared pixels at each end. A stroke at x
			// 2 of len 5 with both ends cleared keeps len 3 from x 3. A fully cleared stroke
			// counts len0 at both ends, so len drops to -len0 and the stroke is removed.
			int leftCapture = -1;
			while ((++leftCapture < len0) && (bitmap[sx + dx * leftCapture] == 0)) ;
			int rightCapture = -1;
			while ((++rightCapture < len0) && (bitmap[sx + dx * (len0 - 1 - rightCapture)] == 0)) ;
			int len = len0 - (leftCapture + rightCapture);
			if (len <= 0) {
				iter.remove();
			} else {
				stroke.len = len;
				if (stroke.isHorizontal) {
					stroke.x += leftCapture;
				} else {
					stroke.y += leftCapture;
				}
			}
			// sx still holds the untrimmed start, so leftCapture is added to it. When a pixel
			// already has a stroke in cover, the two are gathered into a list stored there.
			for (int i = len; --i >= 0;) {
				final int ind = sx + (leftCapture + i) * dx;
				bitmap[ind] = 0;
				if (cover[ind] == null) {
					cover[ind] = stroke;
				} else {
					List part;
					if (cover[ind] instanceof Stroke) {
						final Stroke stroke2 = (Stroke) cover[ind];
						part = new ArrayList();
						part.add(stroke2);
						cover[ind] = part;
					} else {
						part = (List) stroke;
					}
					part.add(stroke);
					// очесывание покрытия
					for (Iterator iter2 = part.iterator(); iter2.hasNext();) {
						final Stroke covered = (Stroke) iter2.next();
						final int begin = covered.y * bWidth + covered.x + x0;
						final int end = begin + (covered.len - 1) * (covered.isHorizontal ? 1 : bWidth);
						if (ind == begin) {
							covered.len--;
							if (covered.isHorizontal) {
								covered.x++;
							} else {
								covered.y++;
							}
						} else if (ind == end) {
							covered.len--;
						} else {
							continue;
						}
					}
				}
			}
		}
		return buf;
	}

	/**
	 * A run of set pixels starting at x, y that extends len pixels to the right when isHorizontal,
	 * and downward otherwise.
	 */
	private static class Stroke implements Comparable {
		public int x;
		public int y;
		public int len;
		public boolean isHorizontal;

		public Stroke(int x, int y, int len, boolean isHorizontal) {
			this.x = x;
			this.y = y;
			this.len = len;
			this.isHorizontal = isHorizontal;
		}

		/**
		 * Returns the other length minus this one, so sorting puts the longest strokes first.
		 */
		public int compareTo(Object arg) {
			return ((Stroke) arg).len - len;
		}
	}
}
