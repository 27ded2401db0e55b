/*
 * Base class for the steps of a font pipeline that each take a charset and return one. Subclasses
 * read their options in configure and do their work in process, which also receives the lists of
 * steps before and after. The class holds margins, a flag fixed at construction that says whether
 * the step exports, and an optional text filter. It also offers helpers to read a symbol file, to
 * narrow a charset to that text, and to compute CRC-32.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractTransformer {
	protected int marginLeft;

	protected int marginRight;

	protected int marginTop;

	protected int marginBottom;

	protected final boolean isExporter;

	/**
	 * When this is null, selectSymbols returns the charset unchanged; otherwise it lists the
	 * characters to keep.
	 */
	protected String text;

	public AbstractTransformer(boolean isExporter) {
		this.isExporter = isExporter;
	}

	public void configure(Arguments arguments) {
	}

	public abstract AbstractCharset process(AbstractCharset charset,
			List prevTransformers, List nextTransformers);

	public void setMargins(int left, int right, int top, int bottom) {
		this.marginLeft = left;
		this.marginRight = right;
		this.marginTop = top;
		this.marginBottom = bottom;
	}

	protected void createParentDir(File file) {
		File parentFile = file.getParentFile();
		if (parentFile != null) {
			parentFile.mkdirs();
		}
	}

	protected String parseSymbolsFile(Arguments args) {
		// Reads the file as UTF-8 and drops every character below space, such as newlines and
		// tabs. Errors are reported through Fontrex.error.
		String res = "";
		String str = args.fetchString();
		File file = new File(str);
		if (!file.isFile()) {
			Fontrex.error("file " + str + " not found");
		}
		DataInputStream dis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			byte[] bytes = new byte[(int) file.length()];
			dis.readFully(bytes);
			res = new String(bytes, "UTF-8");

			StringBuffer sb = new StringBuffer(res);
			// Iterating backwards means each deletion shifts only characters that have already
			// been checked.
			for (int i = sb.length(); --i >= 0;) {
				if (sb.charAt(i) < ' ') {
					sb.deleteCharAt(i);
				}
			}
			res = sb.toString();
		} catch (Exception e) {
			Fontrex.error("could not read file " + str);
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
		return res;
	}

	protected AbstractCharset selectSymbols(final AbstractCharset charset) {
		if (text == null) return charset;
		// The subset reports the source charset's maximum bounds, so the kept symbols keep the
		// same line metrics.
		AbstractCharset selected = new AbstractCharset() {
			public Rectangle getMaxBounds() {
				return charset.getMaxBounds();
			}
		};
		for (Iterator it = charset.getCharsIterator(); it.hasNext();) {
			Symbol sym = (Symbol) it.next();
			// Keeps a symbol when its character appears anywhere in text. The symbols are kept in
			// the source charset's iteration order.
			if (text.indexOf(sym.getChar()) >= 0) selected.addSymbol(sym, true);
		}
		return selected;
	}

	private static int crcTable[] = new int[256];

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

	protected static int crc(byte[] data, int off, int len) {
		// Same CRC-32 as in TTFConverter: start from all ones and invert at the end.
		int crc = 0xffffffff;
		while (len-- > 0) {
			crc = crcTable[(crc ^ data[off++]) & 0xFF] ^ (crc >>> 8);
		}

		crc = ~crc;

		return crc;
	}

	protected static int crc(byte[] data, int crc) {
		// Continues an earlier result, and a start value of 0 matches the three-argument form.
		crc = ~crc;
		for (int i = -1, len = data.length; ++i < len;) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}
}
