/*
 * Export step that writes the glyphs into a single-row PNG strip and a companion file with the
 * same name plus ".dat". The .dat file holds the maximum height twice, the characters as a UTF
 * string, and one width byte per character. configure reads -file, -sp and -sf until the next
 * step's arguments begin. process requires a file, exports only the symbols that pass
 * selectSymbols, and returns the charset it was given.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class CustomTransformer extends AbstractTransformer {

	/**
	 * Used as the prefix of this step's error messages.
	 */
	static String ID = "custom";

	protected File file;
	/**
	 * The width given to the space character instead of its measured bounds.
	 */
	protected int spaceSize = 2;

	public CustomTransformer(boolean isExport) {
		super(isExport);
	}

	@Override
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
		// Returns the unfiltered input so that later steps still see every symbol.
		return charset;
	}

	@Override
	public void configure(Arguments arguments) {
		// This format has no margins: glyphs sit edge to edge in the strip.
		setMargins(0, 0, 0, 0);
		if (isExporter) {
			// Stops at the first argument that starts another step, leaving it for the factory.
			while (arguments.hasUnfetchedArguments()
					&& !TransformerFactory.isNewTransformerArgument(arguments)) {
				String arg = arguments.fetchArgument();
				if ("-file".equals(arg)) {
					file = new File(arguments.fetchArgument());
				} else if ("-sp".equals(arg)) {
					spaceSize = arguments.fetchInt();
				} else if ("-sf".equals(arg)) {
					text = parseSymbolsFile(arguments);
				}
			}
		}
	}

	public void export(AbstractCharset charset, File dest) throws Exception {
		createParentDir(dest);
		File datFile = new File(dest.getAbsolutePath() + ".dat");
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(datFile));
		Rectangle bounds = charset.getMaxBounds();
		// writeByte keeps only the low 8 bits of the height.
		dos.writeByte(bounds.height);
		dos.writeByte(bounds.height);

		int sumWidth = 0;
		int ind = 0;
		byte[] sizes = new byte[charset.getCharsNum()];
		StringBuffer sb = new StringBuffer();
		for (Iterator iterator = charset.getCharsIterator(); iterator.hasNext();) {
			Symbol symbol = (Symbol) iterator.next();
			char s = symbol.getChar();
			// With default settings, 'A' of width 7 followed by ' ' gives a sumWidth of 9 and
			// sizes {7, 2}.
			int width = s == ' ' ? spaceSize : charset.getSymbolBounds(symbol).width;
			sumWidth += width;
			sb.append(s);
			sizes[ind++] = (byte) width;
		}

		dos.writeUTF(sb.toString());
		dos.write(sizes);

		BufferedImage bi = new BufferedImage(sumWidth, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();

		boolean foundHighlighted = false;
		boolean foundUnhighlighted = false;
		for (Iterator iterator = charset.getCharsIterator(); iterator.hasNext();) {
			Symbol symbol = (Symbol) iterator.next();
			if (symbol.isApproved()) {
				foundHighlighted = true;
			} else {
				foundUnhighlighted = true;
			}
		}

		int col = foundHighlighted && foundUnhighlighted ? 0xffffff00 : 0xffffffff;

		int curoffset = 0;
		ind = 0;
		for (Iterator iterator = charset.getCharsIterator(); iterator.hasNext();) {
			Symbol symbol = (Symbol) iterator.next();
			Rectangle bounds2 = charset.getSymbolBounds(symbol);
			// Every glyph spans the full strip height. Row i maps to the symbol's y through
			// charsetMaxBounds.y, and columns start at the symbol's own x.
			for (int i = -1; ++i < bounds.height;) {
				for (int j = -1; ++j < bounds2.width;) {
					if (symbol.isPixelOpaque(j + bounds2.x, i + symbol.charsetMaxBounds.y)) {
						// Opaque pixels are filled with the Graphics2D's default colour.
						g2.fillRect(curoffset + j, i, 1, 1);
					}
				}
			}
			// Advances by the width stored in .dat, so glyph positions match the widths written
			// there, including spaceSize for space.
			curoffset += sizes[ind++];
		}

		// Closes the .dat stream before the PNG is written.
		dos.close();

		ImageIO.write(bi, "png", dest);
	}

}
