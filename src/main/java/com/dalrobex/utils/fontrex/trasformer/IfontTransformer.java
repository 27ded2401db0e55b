/*
 * Reads and writes a binary "ifont" file of one-bit glyph bitmaps. export writes a header, one
 * cell-width byte per symbol, and then the bits of every glyph. Those bits are packed by addBit
 * into bos, with each glyph padded to a whole byte, and the characters follow last as a UTF
 * string. updateCharset reads the same layout back with readBit into alpha bytes of 0 or 0xff. The
 * bit helpers share curByte and curBitNum, and initBitOutputStream or initBitInputStream must run
 * first to set their direction.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.IFontCharset;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

public class IfontTransformer extends AbstractTransformer {
    public static String SIGNATURE = "ifont";

    protected File file;
    /**
     * A value of -1 means export computes it as a third of the widest glyph, e.g. 3 for width 9;
     * the computed value stays for later exports.
     */
    protected int spaceSize = -1;
    protected ByteArrayOutputStream bos;
    protected DataInputStream dis;
    /**
     * Counts bits already used in curByte; modeWrite tells allignByte whether to pad or skip.
     */
    protected int curBitNum;
    protected byte curByte;
    protected boolean modeWrite;

    public IfontTransformer(boolean isExporter) {
        super(isExporter);
    }

    public AbstractCharset process(AbstractCharset charsetStream, List prevTransformers, List nextTransformers) {
        if (file==null) Fontrex.error(SIGNATURE + " file not specified");
        if (isExporter) try { export(selectSymbols(charsetStream), file); } catch (Exception e) { Fontrex.error(e.getMessage()); }
           else try { charsetStream = updateCharset(charsetStream, file); } catch(Exception e){ Fontrex.error(e.getMessage()); }
        return charsetStream;
    }


    /**
     * Only export accepts -mg and -sp and rejects unknown arguments; import ignores anything other
     * than -file and -sf.
     */
    public void configure(Arguments args) {
        if (isExporter) {
            while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
                String arg = args.fetchArgument();
                if ("-file".equals(arg)) file = new File(args.fetchArgument());
                  else if ("-mg".equals(arg)) setMargins(args.fetchInt(), args.fetchInt(), args.fetchInt(), args.fetchInt());
                  else if ("-sp".equals(arg)) spaceSize = args.fetchInt();
                  else if ("-sf".equals(arg)) text = parseSymbolsFile(args);
                  else Fontrex.error("unexpected parameter " + arg);
            }
        } else {
            while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
                String arg = args.fetchArgument();
                if ("-file".equals(arg)) file = new File(args.fetchArgument());
                  else if ("-sf".equals(arg)) text = parseSymbolsFile(args);
            }
        }
    }

    /**
     * Header: signature, version 1, a zero int the reader skips, cell height including top and
     * bottom margins, symbol count, widest cell. Height and widths are single bytes, so only their
     * low 8 bits survive.
     */
    public void export(AbstractCharset charsetStream, File fileToWrite) throws Exception {
        createParentDir(fileToWrite);
        Rectangle charRect = charsetStream.getMaxBounds();
        FileOutputStream fos = null;
        DataOutputStream dos = null;

        try {
            fos = new FileOutputStream(fileToWrite);
            dos = new DataOutputStream(fos);

            dos.writeBytes(SIGNATURE);
            dos.write(1); //version
            dos.writeInt(0);
            dos.writeByte(charRect.height+marginTop +marginBottom); //height
            dos.writeShort(charsetStream.getCharsNum()); //symbolsNum
            dos.writeByte(charRect.width + marginLeft + marginRight); // symbol max bound

            initBitOutputStream();
            StringBuffer charids = new StringBuffer();
            charRect = charsetStream.getMaxBounds();

            Iterator it = charsetStream.getCharsIterator();
            while (it.hasNext()) {
                Symbol c = (Symbol)it.next();
                Rectangle cr = charsetStream.getSymbolBounds(c);

                // The space gets an empty rectangle, so its cell is spaceSize plus margins.
                if (c.getChar()==' ') {
                    if (spaceSize<0) spaceSize = charRect.width/3;
                    cr = new Rectangle(0, 0, spaceSize, 0);
                }
                // Widths go straight to the file while bits collect in bos, so all widths precede
                // all bitmaps, matching the read order.
                dos.write(cr.width + marginLeft + marginRight);
                charids.append(c.getChar());
                for (int y = marginTop; --y>=0;)
                  for (int ty = cr.width + marginLeft + marginRight; --ty>=0;) addBit(false);

                // Rows start at the charset's max-bounds top, so every glyph covers the same
                // vertical range; columns start at the symbol's own x, and margin zeros pad each
                // row to the cell width.
                for (int y = -1; ++y < charRect.height;) {
                    for (int lx = marginLeft; --lx>=0;) addBit(false);
                    for (int xx = -1; ++xx<cr.width;) {
                        addBit(c.isPixelOpaque(xx + cr.x , y + c.charsetMaxBounds.y));
                    }
                    for (int rx = marginRight; --rx>=0;) addBit(false);
                }

                for (int y = marginBottom; --y>=0;)
                  for (int ty = cr.width + marginLeft + marginRight; --ty>=0;) addBit(false);
                // A 5-wide, 3-high cell is 15 bits plus one pad bit, 2 bytes.
                allignByte();
            }
            dos.write(getBytes());
            dos.writeUTF(charids.toString());
        } finally {
            if (fos!=null) fos.close();
        }
    }


    /**
     * The bitmap loop skips pad bits with allignByte to stay in step with export. The characters
     * read last are paired with the bitmaps by index.
     */
    protected AbstractCharset updateCharset(AbstractCharset charsetStream, File ifontFile) throws Exception {
        IFontCharset cs = new IFontCharset();
        DataInputStream dis  = new DataInputStream(new FileInputStream(ifontFile));
        byte form[] = new byte[5]; dis.readFully(form);
        if (!SIGNATURE.equals(new String(form))) throw new Exception(ifontFile + " not a " + SIGNATURE + " file");
        if (dis.readByte()!=1) throw new Exception("unsupported " + SIGNATURE + " file version"); // version check
        dis.skip(4);
        int symHeight = dis.readUnsignedByte();
        int symNum = dis.readUnsignedShort();
        int maxSymW = dis.readUnsignedByte();
        int widths[] = new int[symNum];

        for (int x = -1; ++x<symNum; ) widths[x] = dis.readUnsignedByte();

        initBitInputStream(dis);
        byte chdata[][] = new byte[symNum][];
        for (int x = -1; ++x<symNum; ) {
            chdata[x] = new byte[symHeight*widths[x]];
            int idx = 0;
            for (int y = symHeight; --y>=0;)
              for (int xi = widths[x]; --xi>=0;)
                chdata[x][idx++] = (byte)(readBit() ? 0xff : 0);
            allignByte();
        }

        char ids[] = dis.readUTF().toCharArray();
        for (int x = -1; ++x<ids.length;) {
            Symbol sym = new Symbol(ids[x]);
            sym.setData(chdata[x], widths[x], symHeight, 0, maxSymW, symHeight);
            sym.setApproved(true);
            cs.addSymbol(sym, false);
        }


        // Merges only symbols listed in text, or all of them when text is null; without a charset
        // the new IFontCharset is returned.
        if (charsetStream!=null) {
            Iterator it = cs.getCharsIterator();
            while (it.hasNext()) {
                Symbol sym = (Symbol) it.next();
                if (text==null || text.indexOf(sym.getChar())>=0) charsetStream.addSymbol(sym, true);
            }
            return charsetStream;
        } else {
            return cs;
        }
    }

    protected void initBitInputStream(DataInputStream dis) {
        modeWrite = false;
        this.dis = dis;
        curBitNum = 0;
    }

    protected void initBitOutputStream() {
        modeWrite = true;
        bos = new ByteArrayOutputStream();
        curBitNum = 0;
        curByte = 0;
    }

    /**
     * The first bit added ends up as the highest bit; the byte is flushed after the eighth.
     */
    protected void addBit(boolean b) {
        curByte <<= 1;
        if (b) curByte |= 1;
        if (++curBitNum == 8) {
            curBitNum = 0;
            bos.write(curByte);
        }
    }

    /**
     * Loads a byte when the last one is used up and returns bits from bit 7 down, the order addBit
     * stored them.
     */
    protected boolean readBit() throws Exception {
        if (curBitNum==0) {
            curBitNum = 8;
            curByte = dis.readByte();
        }
        return (curByte & (1 << (--curBitNum)))!=0;
    }

    /**
     * Pads with zero bits when writing or discards the rest of the byte when reading; does nothing
     * when aligned.
     */
    protected void allignByte() throws Exception {
        while (curBitNum!=0) if (modeWrite) addBit(false); else readBit();
    }


    /**
     * Flushes a partial byte before returning the bitmap bytes.
     */
    protected byte[] getBytes() throws Exception {
        allignByte();
        return bos.toByteArray();
    }


}
