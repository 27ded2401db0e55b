/*
 * Reads and writes a "fontpress" PNG in which glyphs sit left to right in equal cells and, to
 * their right, a framed pixel block carries the font metadata and a CRC. export builds the
 * metadata into the shared metaBos buffer through initMeta and addMetaChar. getMetaImage then pads
 * that buffer, appends the CRC and renders it as pixels. updateCharset reverses this: findMetaData
 * locates the block by its signature pixels, checks the CRC and returns the bytes, which say where
 * each glyph cell is to be cut out as a Symbol. process chooses the direction from isExporter.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.FontpressCharset;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class FontpressTransformer extends AbstractTransformer {
    static String ID = "fontpress";

    protected File file;

    public FontpressTransformer(boolean isExporter) {
        super(isExporter);
    }

    
    public AbstractCharset process(AbstractCharset charsetStream, List prevTransformers, List nextTransformers) {
        if (file == null) Fontrex.error(ID + " file parameter not specified");

        if (isExporter) try { export(selectSymbols(charsetStream), file); } catch (Exception e) { Fontrex.error(e.getMessage()); }
        else try { charsetStream = updateCharset(charsetStream, file); } catch(Exception e) {Fontrex.error(e.getMessage());}
        return charsetStream;
    }

    /**
     * The header mirrors export: version chars 1 and 0, cell width and height, four margins, a
     * count, then one char per cell. The margins read overwrite this transformer's own fields, and
     * each cell is grabbed with its margins, so with width 10 and margins of 2 cell 3 starts at x
     * = 42.
     */
    protected AbstractCharset updateCharset(AbstractCharset charset, File frpFile) throws Exception {
        BufferedImage frpImg = ImageIO.read(frpFile);
        byte[] fontData = findMetaData(frpImg);
        if (fontData==null) Fontrex.error(frpFile.getPath() + " not a fontpress image file");
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fontData));
        boolean frtWrongVersion = true;
        FontpressCharset cs = new FontpressCharset();

        if (dis.readUnsignedShort()==1 && dis.readUnsignedShort()==0) {
            int charWidth = dis.readUnsignedShort();
            int charHeight = dis.readUnsignedShort();
            marginTop = dis.readUnsignedShort();
            marginBottom = dis.readUnsignedShort();
            marginLeft = dis.readUnsignedShort();
            marginRight = dis.readUnsignedShort();
            frtWrongVersion = false;


            int nsig = dis.readUnsignedShort();
            int x = 0;
            while (--nsig>=0) {
                Symbol sym = new Symbol(dis.readChar());
                sym.setApproved(true);
                sym.grabCharAsAlphaChannel(frpImg, (charWidth+marginLeft+marginRight)*x++, 0, charWidth + marginLeft + marginRight, charHeight + marginTop + marginBottom);
                cs.addSymbol(sym, false);
            }
        }

        if (frtWrongVersion) Fontrex.error("Wrong fontpress file version");

        // With an existing charset only symbols listed in text, or all of them when text is null,
        // are merged into it; otherwise the new FontpressCharset is returned.
        if (charset!=null) {
            Iterator it = cs.getCharsIterator();
            while (it.hasNext()) {
                Symbol sym = (Symbol) it.next();
                if (text==null || text.indexOf(sym.getChar())>=0) charset.addSymbol(sym, true);
            }
            return charset;
        } else return cs;
    }
    
    public void configure(Arguments args) {
        // Margins default to 2 on every side; arguments other than -file, -sf and -mg are consumed
        // and ignored.
        setMargins(2, 2, 2, 2);
        while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
            String arg = args.fetchArgument();
            if ("-file".equals(arg)) file = new File(args.fetchArgument());
            else if ("-sf".equals(arg)) text = parseSymbolsFile(args);
            else if ("-mg".equals(arg)) setMargins(args.fetchInt(), args.fetchInt(), args.fetchInt(), args.fetchInt());
        }
    }


    /**
     * Each header value is stored as one 16-bit char, so widths, margins and the symbol count keep
     * only their low 16 bits.
     */
    public void export(AbstractCharset charsetStream, File fileToWrite) throws Exception {
        createParentDir(fileToWrite);
        initMeta();
        addMetaChar((char)0x01);  // version
        addMetaChar((char)0x00);
        Rectangle charRect = charsetStream.getMaxBounds();
        addMetaChar((char)charRect.width);
        addMetaChar((char)charRect.height);
        addMetaChar((char)marginTop);
        addMetaChar((char)marginBottom);
        addMetaChar((char)marginLeft);
        addMetaChar((char)marginRight);
        int sigCnt = charsetStream.getCharsNum();
        addMetaChar((char)sigCnt);
        Iterator it = charsetStream.getCharsIterator();
        while (it.hasNext()) {
            Symbol sym = (Symbol)it.next();
            addMetaChar(sym.getChar());
        }


        // The block is sized to the glyph height alone so it fits inside the taller result; it
        // must be built after the last addMetaChar, because getMetaImage pads and seals the
        // buffer.
        BufferedImage metaImage = getMetaImage(charRect.height);


        int metaImageXOffset =  (charRect.width + marginLeft + marginRight)*sigCnt;
        BufferedImage result = new BufferedImage(metaImageXOffset+metaImage.getWidth(), charRect.height + marginTop + marginBottom, BufferedImage.TYPE_INT_ARGB);
        Graphics2D rg = result.createGraphics();
        rg.drawImage(metaImage, metaImageXOffset, 0, null);
        int x = 0;
        // Drafts are drawn yellow only when approved symbols are also present, otherwise white;
        // symbols marked wrong are red.
        boolean hasDraft = false, hasApproved = false;
        it = charsetStream.getCharsIterator();
        while (it.hasNext()) {
            Symbol sym = (Symbol)it.next();
            if (sym.isApproved()) hasApproved = true; else hasDraft = true;
        }

        int draftColor = (hasDraft && hasApproved) ? 0xffffff00 : 0xffffffff;
        it = charsetStream.getCharsIterator();
        while (it.hasNext()) {
            Symbol sym = (Symbol)it.next();
            sym.drawChar((charRect.width + marginLeft + marginRight)*x+marginLeft, marginTop, result, 0, sym.isWrong() ? 0xffff0000 : (sym.isApproved() ? 0xffffffff : draftColor), true);
            x++;
        }

        ImageIO.write(result, "png", fileToWrite);
    }

    /**
     * Static, so shared by all instances; initMeta replaces it, and it must run before any
     * addMetaChar of a new export.
     */
    private static ByteArrayOutputStream metaBos;
    private static DataOutputStream metaDos;

    private void initMeta () {
        metaBos =  new ByteArrayOutputStream();
        metaDos = new DataOutputStream(metaBos);
        for (int i = -1; ++i < META_SIGN.length;) addMetaChar(META_SIGN[i]);
    }

    private void addMetaInt(int datum) {
        addMetaChar((char)(datum >>> 16));
        addMetaChar((char)(datum & 0xffff));
    }

    /**
     * Packs a char into an opaque pixel: the high byte stays in green, bits 0-3 stay in blue, and
     * bits 4-7 move to bits 16-19. For example 'R' (0x52) becomes 0xff050002. Bits 4-7 and 20-23
     * are therefore always zero, which is how findMetaData tells data apart from the white frame.
     * A write failure ends the process.
     */
    private void addMetaChar(char c) {
        int r = (c & 0xff00) | (c & 0x000f) | ((c & 0x00f0) << 12) | 0xff000000;
        try { metaDos.writeInt(r); } catch (IOException e) { System.out.println("problems when writing image meta info"); System.exit(1); }
    }


    private static final char META_SIGN[] = {'R', 'p', 'F', 'n', 't', 'I', 'm', 'g'};

    /**
     * Four rows go to the two-pixel frame. For 27 chars (108 bytes) plus the 8 CRC bytes there are
     * 29 pixels, so at width 8 rows is 4. If rows exceeds the free height, rows is clamped and the
     * width grows instead.
     */
    private BufferedImage getMetaImage(int nheight) {
        int mheight = nheight - 4;
        int crcSize = 8; // bytes taken by the CRC
        int cLength = (metaBos.size() + crcSize);
        int mwidth = META_SIGN.length;
        int rows = (cLength/4 -1)/mwidth + 1;
        if (rows > mheight) {
           rows = mheight;
           mwidth = (cLength/4 -1)/rows + 1;
        }
        while (metaBos.size() < mwidth*rows*4-crcSize) addMetaChar((char)0x0);
        byte src[] = metaBos.toByteArray();
        addMetaInt(crc(src, 0, src.length));
        src = metaBos.toByteArray();
        int iData[] = new int[src.length/4];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));
        int idx = 0;
        try { while (dis.available()>0) { iData[idx++] = dis.readInt(); } } catch (Exception e) {}

        BufferedImage result = new BufferedImage(mwidth+4, nheight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        // The white inner border fails the zero-bit test in findMetaData, marking where the data
        // ends to the right and below.
        g.setColor(Color.BLACK); g.drawRect(0,0,mwidth+3,rows+3);
        g.setColor(Color.WHITE); g.drawRect(1,1,mwidth+1,rows+1);
        result.setRGB(2,2,mwidth, rows, iData, 0, mwidth);
        return result;
    }


    /**
     * Scans pixels in row order for eight consecutive pixels that decode to META_SIGN. From there
     * it walks right, then down, while bits 4-7 and 20-23 stay clear. It returns null when no
     * signature is found or the CRC differs.
     */
    public byte[] findMetaData(BufferedImage data) {
        int iWidth = data.getWidth(), iHeight = data.getHeight();
        int pixelsNum = iWidth*iHeight, metaX = -1, metaY = -1, metaWidth = -1, metaHeight=-1, curChar = 0, curIdx = 0;
        int[] dt = new int[iWidth*iHeight];
        data.getRGB(0,0,iWidth, iHeight, dt, 0, iWidth);
        while (curChar<pixelsNum) {
            int ct = dt[curChar++];
            // Inverse of addMetaChar, so 0xff050002 decodes back to 0x52.
            if (META_SIGN[curIdx++]==(char)(((ct >> 12) &0x00f0) | (ct & 0x00ff0f))) {
                if (curIdx==META_SIGN.length) {
                    metaX = (curChar-META_SIGN.length)%iWidth;
                    metaY = (curChar-META_SIGN.length)/iWidth;
                    metaWidth = META_SIGN.length;
                    metaHeight = 1;
                    while ((dt[curChar++] & 0xf000f0) == 0) metaWidth ++;
                    int pidx = curChar - metaWidth;
                    while (((dt[pidx+=iWidth] & 0xf000f0) == 0)) metaHeight++;
                    break;
                }
            } else {
                curIdx = 0;
            }
        }

        if (metaWidth > 0) {
          int mData[] = new int[metaWidth*metaHeight];
          data.getRGB(metaX, metaY, metaWidth, metaHeight, mData, 0, metaWidth);
          byte bData[] = new byte[mData.length*4];
          for (int x = -1; ++x < mData.length;) {
              bData[x*4]   = (byte)(mData[x] >>> 24);
              bData[x*4+1] = (byte)((mData[x] >>> 16) & 255);
              bData[x*4+2] = (byte)((mData[x] >>> 8) & 255);
              bData[x*4+3] = (byte)(mData[x] & 255);
          }
          int sourceCRC = crc(bData, 0, bData.length - 8);
          byte cData[] = new byte[mData.length*2];
          int lastA = 0;
          // lastA keeps the last two decoded chars, so after the loop it equals the CRC int stored
          // in the final two pixels, which the recomputed CRC above excludes.
          for (int x = -1; ++x < mData.length;) {
            lastA <<= 16;
            lastA |= (mData[x] & 0xff0f) | ((mData[x] >> 12) & 0x00f0);
            cData[x*2] = (byte)(lastA >>> 8);
            cData[x*2+1] = (byte)lastA;
          }
          if (sourceCRC!=lastA) return null;
          // Drops the 16 signature bytes and the 4 CRC bytes; padding chars remain and are ignored
          // by the count-driven reader.
          byte mDataNew[] = new byte[cData.length - META_SIGN.length*2 - 4];
          System.arraycopy(cData, META_SIGN.length*2, mDataNew, 0, mDataNew.length);
          return mDataNew;
        } else {
            return null;
        }
    }

}
