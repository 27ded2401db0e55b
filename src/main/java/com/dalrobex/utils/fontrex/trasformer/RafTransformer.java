/*
 * Reads and writes RAF bitmap fonts. The layout is an unsigned-short symbol count, then the
 * symbols as UTF-16 chars, then five header bytes per symbol (padded width, padded height, top
 * offset, left overhang, right overhang), then every symbol's alpha bytes row by row. configure
 * sets the file, margins, space width, slant and symbol filter. process then either exports the
 * selected symbols with export or imports through updateCharset, merging the symbols into the
 * incoming charset. The importer reads only the first three header bytes of each symbol and skips
 * the other two.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.RafCharset;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class RafTransformer extends AbstractTransformer {
	
	// константа идентификатор импортера/экспортера шрифтов
	public static String ID = "raf";
	
	/**
	 * Файл шрифта RAF
	 */
	protected File file;
	
	// ширина пробела
	protected int spaceSize = -1;
	// наклон символов в градусах
	protected int slope = 0;
	
	// конструктор 
	public RafTransformer(boolean isExporter) {
		super(isExporter);
	}

	/**
	 * Export needs a file. On import the file goes straight to updateCharset, and its result is
	 * returned: either a new charset or the incoming one with symbols added. An exception on
	 * either path is passed to Fontrex.error by its message.
	 */
	public AbstractCharset process(AbstractCharset charset, List prevTransformers, List nextTransformers){
		if(isExporter){
			if(file == null) Fontrex.error(RafTransformer.ID+" export file not specified");
			
			try{
				export(selectSymbols(charset), file);
			}catch (Exception e) {
				Fontrex.error(e.getMessage());
			}
		}else{
			try{
				charset = updateCharset(charset, file);
			}catch (Exception e) {
				Fontrex.error(e.getMessage());
			}
		}
		
		return charset;
	}
	
	protected AbstractCharset updateCharset(AbstractCharset charset, File file) throws Exception{
		AbstractCharset result = new RafCharset();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		char chars[] = new char[in.readUnsignedShort()];
		for(int i=-1;++i<chars.length;){
			chars[i] = in.readChar();
		}
		// The header block is five bytes per symbol and is read whole, so it can be walked twice
		// before the bitmaps that follow it are read.
		byte data[] = new byte[chars.length*5];
		in.readFully(data);
		// получение максимальной ширины и максимальной высоты с учетом смещения для всех символов
		int maxWidth = 0;
		int maxHeight = 0;
		int gridHeight = 0;
		int gridWidth = 0;
		int gridOrigin = 0;
		int p = 0;
		// The first pass finds the cell that every symbol is placed in: the widest width and the
		// greatest height plus top offset. For example, symbols 5x8 at offset 0 and 7x6 at offset
		// 3 give maxWidth 7 and maxHeight 9.
		for(int i=-1;++i<chars.length;){
			gridWidth = data[p++] & 0xFF;
			gridHeight = data[p++] & 0xFF;
			gridOrigin = data[p++] & 0xFF;
			p+=2;
			if (gridHeight+gridOrigin > maxHeight) maxHeight = gridHeight+gridOrigin;
			if (gridWidth > maxWidth) maxWidth = gridWidth;
		}
		p = 0;
		// The second pass reads each symbol's width*height bitmap in header order, because the
		// bitmaps are stored in the same order as the headers.
		for(int i=-1;++i<chars.length;){
			gridWidth = data[p++] & 0xFF;
			gridHeight = data[p++] & 0xFF;
			gridOrigin = data[p++] & 0xFF;
			p+=2;
			byte[] symbolData = new byte[gridWidth*gridHeight];
			in.readFully(symbolData);
			Symbol symbol = new Symbol(chars[i]);
			symbol.setData(symbolData, gridWidth, gridHeight, gridOrigin, maxWidth, maxHeight);
			symbol.setApproved(true);
			result.addSymbol(symbol, false);
		}
		
		// With no incoming charset, the whole file is returned. Otherwise only symbols whose char
		// appears in text are added to it, or all of them when text is null.
		if (charset == null) return result;
		for (Iterator iter = result.getCharsIterator(); iter.hasNext();){
			Symbol symbol = (Symbol)iter.next();
			if(text == null || text.indexOf(symbol.getChar())>=0) charset.addSymbol(symbol, true);
		}
		return charset;
	}
	
	/**
	 * Consumes arguments up to the next -im or -ex, and unknown options are fetched and ignored.
	 * The exporter takes -file, -mg with four ints, -sp, -sl and -sf. The importer takes only
	 * -file and -sf.
	 */
	public void configure(Arguments args){
		if(isExporter){
			while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
				String arg = args.fetchArgument();
				if ("-file".equals(arg)) {
					file = new File(args.fetchArgument());
				} else if("-mg".equals(arg)){
					setMargins(args.fetchInt(), args.fetchInt(), args.fetchInt(), args.fetchInt());
				} else if("-sp".equals(arg)){
					spaceSize = args.fetchInt();
				} else if("-sl".equals(arg)){
					slope = args.fetchInt();
				} else if("-sf".equals(arg)){
					text = parseSymbolsFile(args);
				}
			}
		}else{
			while(args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)){
				String arg = args.fetchArgument();
				if("-file".equals(arg)){
					file = new File(args.fetchArgument());
				} else if("-sf".equals(arg)){
					text = parseSymbolsFile(args);
				}
			}
		}
	}
	
	public void export(AbstractCharset charset, File outFile) throws Exception{
		// The slant factor is the tangent of slope in degrees. At 45 it is 1, so the ink shifts
		// one pixel per row. Exactly 90 gives 0 instead.
		float delta = slope != 90? (float)Math.tan(Math.PI*slope/180):0;
		createParentDir(outFile);
		FileOutputStream fileStream = null;
		try{
			fileStream = new FileOutputStream(outFile);
			DataOutputStream out = new DataOutputStream(fileStream);
			// The count is written as a short, and the importer reads it back unsigned.
			out.writeShort(charset.getCharsNum());
			// Bitmaps are buffered here and written only after all headers, matching the order in
			// which updateCharset reads them.
			byte[][] data = new byte[charset.getCharsNum()][];
			// запись последовательности символов формата
			for (Iterator iter = charset.getCharsIterator(); iter.hasNext();){
				Symbol symbol = (Symbol)iter.next();
				out.writeChar(symbol.getChar());
			}
			// добавление символов
			int index = 0;
			for (Iterator iter = charset.getCharsIterator(); iter.hasNext();){
				Symbol symbol = (Symbol)iter.next();
				// <*> определение значений для координат x y
				char ch = symbol.getChar();
				Rectangle maxBounds = symbol.charsetMaxBounds;
				if (maxBounds == null) maxBounds = charset.getMaxBounds();
				Rectangle bounds = charset.getSymbolBounds(symbol);
				// A space gets a zero-height box at the charset origin. An unset spaceSize becomes
				// a third of the widest box (12 gives 4) and stays in the field for later symbols
				// and calls.
				if (ch == ' '){
					// ширина пробела
					if (spaceSize<0) spaceSize = maxBounds.width/3;
					bounds = new Rectangle(maxBounds.x, maxBounds.y, spaceSize, 0);
				}
				// </*>
				byte[] bitmap = new byte[(bounds.width+marginLeft+marginRight)*(bounds.height+marginTop+marginBottom)];
				data[index] = bitmap;
				// minBearingX and maxWidth start at the plain box edges and grow with slanted ink.
				// A space has no rows, so it instead takes the full slant over the charset height:
				// a positive slope widens the right edge, and any other slope moves the left
				// bearing.
				int minBearingX = 0;
				int maxWidth = bounds.width-1;
				if (ch == ' ') if (slope > 0) maxWidth += (int)(delta * maxBounds.height);
				else minBearingX = (int)(delta * maxBounds.height);
				// <*> определение Left X, и Width для текущего символа
				for(int y=-1; ++y<bounds.height;){
					for(int x=-1;++x<bounds.width;){
						int val = symbol.getAlpha(bounds.x+x, bounds.y+y);
						// запись пикселей текущей строки
						bitmap[(y+marginTop)*(bounds.width+marginLeft+marginRight)+x+marginLeft] = (byte)val;
						// подсчет крайних X на текущей строке с учетом наклона
						int lx = (int)(x-delta*(maxBounds.height-(bounds.y-maxBounds.y)-y));
						int rx = (int)(x+delta*(bounds.y-maxBounds.y+y));
						// если вес пикселя (val) != 0 => уменьшаем minBearingX и увеличиваем maxWidth
						if (val != 0){
							if (lx < minBearingX) minBearingX = lx;
							if (rx > maxWidth) maxWidth = rx;
						}
					}
				}
				// </*>
				putByte(out, bounds.width+marginLeft+marginRight);
				putByte(out, bounds.height+marginTop+marginBottom);
				putByte(out, bounds.y - maxBounds.y);
				putByte(out, -minBearingX);
				putByte(out, maxWidth - bounds.width+1);
				
				index++;
			}
			
			// запись изображений символов
			for(int i=-1;++i<data.length;){
				out.write(data[i]);
			}
			
		}finally{
			if(fileStream != null) fileStream.close();
		}
	}
	
	/**
	 * writeByte keeps only the low eight bits, so values outside 0..255 wrap.
	 */
	protected static void putByte(DataOutputStream data, int value) throws IOException{
		data.writeByte(value);
	}
}
