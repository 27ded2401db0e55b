/*
 * Holds one character's glyph as a fontW by fontH grid of alpha bytes, plus the tight box around
 * its non-zero pixels. The grid is filled either from raw rows or from the alpha channel of an
 * image region, and the image path rescans the box. Once a charset has set the shared max-bounds
 * rectangle, drawChar paints that rectangle of the grid onto an image in a foreground colour.
 */
package com.dalrobex.utils.fontrex;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class Symbol {

    protected final char ch;

    protected Rectangle actualBounds;
    /**
     * Set by AbstractCharset.addSymbol when adding without replace; drawChar does nothing while it
     * is null.
     */
    public Rectangle charsetMaxBounds;

    protected byte[] pixels; //alpha values only
    protected int fontW;
    protected int fontH;

    protected int dx;
    protected int dy;

    protected boolean approved;
    protected boolean wrong;

    public Symbol(char ch) {
        this.ch = ch;
    }

    public void setWrong(boolean wrong) {
        this.wrong = wrong;
    }

    public boolean isWrong() {
        return wrong;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isApproved() {
        return approved;
    }

    public char getChar() {
        return ch;
    }

    /**
     * Row i of the dataW-wide source lands at column 0 of grid row baseline+i, so dataW must not
     * exceed fontW and baseline+dataH must not exceed fontH. Example: with fontW 8, baseline 2 and
     * dataW 3, source row 0 fills indexes 16 to 18.
     */
    public void setData(byte[] pixelsData, int dataW, int dataH, int baseline, int fontW, int fontH) {
        this.fontW = fontW;
        this.fontH = fontH;
        pixels = new byte[fontW * fontH];
        for (int i=-1; ++i<dataH;) {
            System.arraycopy(pixelsData, i * dataW, pixels, (baseline + i) * fontW, dataW);
        }

        actualBounds = new Rectangle(0, baseline, dataW, dataH);
    }

    public void grabCharAsAlphaChannel(BufferedImage src, int x, int y, int fontW, int fontH) {
        grabCharAsAlphaChannel(src, x, y, fontW, fontH, 0, -1);
    }

    public void grabCharAsAlphaChannel(BufferedImage src, int x, int y, int fontW, int fontH, int minAlpha, float alphaKoef) {
        this.fontW = fontW;
        this.fontH = fontH;
        pixels = new byte[fontW * fontH];
        int[] crop = src.getRGB(x, y, fontW, fontH, new int[pixels.length], 0, fontW);
        // Example with alphaKoef 1 and alpha 128: 255 - 127*127/255 gives 191, so partial coverage
        // is raised; values below minAlpha become 0.
        for (int i=crop.length;--i>=0;) {
            int alpha = (crop[i] >>> 24);
            if (alphaKoef > 0) {
                alpha = (int)(255 - alphaKoef * (255 - alpha) * (255 - alpha) / 255);
                if (alpha > 255) alpha = 255;
            }
            pixels[i] = (byte)(alpha >= minAlpha ? alpha : 0);
        }

        checkActualArea();
    }

    /**
     * (dx, dy) is where the box's top-left corner goes, and the box must lie inside the image. In
     * replace mode the box starts as bgColor; otherwise the existing pixels are combined with
     * bgColor. The glyph's alpha, scaled by fgColor's alpha, is then combined with that.
     */
    public void drawChar(int dx, int dy, BufferedImage image, int bgColor, int fgColor, boolean replace) {
        if (charsetMaxBounds == null) return;
        int[] drawData = new int[charsetMaxBounds.width * charsetMaxBounds.height];
        image.getRGB(dx, dy, charsetMaxBounds.width, charsetMaxBounds.height, drawData, 0, charsetMaxBounds.width);

        for (int y = charsetMaxBounds.height; --y >= 0; ) {
            for (int x = charsetMaxBounds.width; --x >= 0; ) {
                final int index = y * charsetMaxBounds.width + x;
                int cf = replace //background for using in two modes - for replaces current area of image or paints on it a symbol
                        ? bgColor
                        : mergeColor(drawData[index], bgColor);

                // Reads the grid at the shared box's coordinates, not at the symbol's own box.
                int z = pixels[(charsetMaxBounds.y + y) * fontW + charsetMaxBounds.x + x] & 0xFF;
                final int alpha = (z * (fgColor >>> 24)) / 255;

                int cp = (alpha << 24) | (fgColor & 0xFFFFFF);
                int result = mergeColor(cf, cp);

                drawData[index] = result;
            }
        }

        image.setRGB(dx, dy, charsetMaxBounds.width, charsetMaxBounds.height, drawData, 0, charsetMaxBounds.width);
    }

    /**
     * Tries to join two color values: top and bottom, applying some alpha-algo
     *
     * @param top    top color of drawing
     * @param bottom bottom (base) color for overdrawing
     * @return the merged ARGB color
     */
    private static int mergeColor(int top, int bottom) {
        final int ab, rb, gb, bb;

        final int a, ra, ga, ba;

        ab = bottom >> 24 & 0xFF;
        rb = bottom >> 16 & 0xFF;
        gb = bottom >> 8 & 0xFF;
        bb = bottom & 0xFF;

        a = top >> 24 & 0xFF;
        ra = top >> 16 & 0xFF;
        ga = top >> 8 & 0xFF;
        ba = top & 0xFF;

        // Alpha combines as a+b-ab/255, and each channel is the alpha-weighted mean of the two
        // colours, so swapping the arguments gives the same result. Example: opaque black and
        // white at alpha 128 give alpha 255 and red 128.
        final int destA = ab + a - ab * a / 255;

        int destR = destA == 0
                ? 0
                : (rb * ab + ra * a) / destA;
        // The clamp is needed because the weights ab+a can exceed destA; two opaque whites give
        // 510 before clamping.
        if (destR > 255) destR = 255;
        int destG = destA == 0
                ? 0
                : (gb * ab + ga * a) / destA;
        if (destG > 255) destG = 255;
        int destB = destA == 0
                ? 0
                : (bb * ab + ba * a) / destA;
        if (destB > 255) destB = 255;

        return destA << 24 | destR << 16 | destG << 8 | destB;
    }

    public boolean isPixelOpaque(int x, int y) {
        return pixels[(y * fontW + x)] == (byte)0xFF;
    }

    public int getAlpha(int x, int y) {
        return pixels[(y * fontW + x)] & 0xFF;
    }

    public int getFontWidth() {
        return fontW;
    }

    public int getFontHeight() {
        return fontH;
    }

    /**
     * The limits start past the opposite ends, so an all-zero grid leaves w at -fontW and the box
     * becomes null. Example: non-zero pixels only at (2,5) and (4,7) give the box (2,5,3,3).
     */
    private void checkActualArea() {
        int minX = fontW;
        int maxX = -1;
        int minY = fontH;
        int maxY = -1;
        for (int i = -1; ++i < fontW;) {
            for (int j = -1; ++j < fontH;) {
                final byte alpha = pixels[j * fontW + i];
                if (alpha != 0) {
                    if (i < minX) minX = i;
                    if (i > maxX) maxX = i;
                    if (j < minY) minY = j;
                    if (j > maxY) maxY = j;
                }
            }
        }

        final int w = maxX - minX + 1;
        final int h = maxY - minY + 1;
        if (w > 0) {
            actualBounds = new Rectangle(minX, minY, w, h);
        } else {
            actualBounds = null;
        }
    }

    /**
     * Returns a copy, so callers such as getMaxBounds can shift it freely.
     */
    public Rectangle getActualBounds() {
        return actualBounds != null
                ? new Rectangle(actualBounds)
                : null;
    }

    public Rectangle getBound() {
        return new Rectangle(dx - actualBounds.x, dy - actualBounds.y, actualBounds.width, actualBounds.height);
    }
}
