/*
 * Renders characters of a TrueType font one at a time onto an ARGB scratch image and turns each
 * into a Symbol through its alpha channel. The font file, size, anti-aliasing, draw method, alpha
 * threshold, alpha curve and colours are set first. addAllChars then draws each new character at a
 * fixed origin and adds it without replace, so the shared box grows to cover every glyph.
 */
package com.dalrobex.utils.fontrex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TTFCharset extends AbstractCharset {

    /** as {@link Graphics2D#drawChars(char[], int, int, int, int)} does */
    public static final int DRAW_CHAR = 0;

    /**
     * use {@link TextLayout#getOutline(java.awt.geom.AffineTransform)} to
     * produce outline of the char, and fill it as path, instead of direct
     * draw.
     */
    public static final int DRAW_OUTLINE = 1;

    /** create {@link GlyphVector} and use {@link Graphics2D#drawGlyphVector(GlyphVector, float, float)} */
    public static final int DRAW_GLYPH = 2;

    protected boolean      useAntiAliasing;
    protected int          drawMethod = DRAW_CHAR;
    protected Font         font;
    protected float        size;
    /**
     * Grabbed alpha below this becomes 0; the default of 0 keeps every value.
     */
    protected int          minAlpha;
    protected int          fgColor;
    protected int          bgColor;
    protected float        alphaKoef = -1;

    protected File ttfFont;

    public TTFCharset() {
        size = 10;
        // Defaults are opaque white ink on a fully transparent background.
        fgColor = 0xFFFFFFFF;
        bgColor = 0x00000000;
    }

    public void setMinAlpha(int a) {
        minAlpha = a;
    }

    /**
     * Adjust transparency channel value quadratically from the original value
     *
     * @param v value, if not greater than 0 - nothing will be performed
     */
    public void setAlphaKoef(float v) {
        alphaKoef = v;
    }

    /**
     * One of the <code>drawMethod</code> values
     * @param i one of DRAW_CHAR, DRAW_OUTLINE, DRAW_GLYPH
     */
    public void setDrawMethod(int i) {
        drawMethod = i;
    }

    public void setFont(File file) throws IOException, FontFormatException {
        ttfFont = file;
        // Must run before addAllChars, which derives every glyph font from this one.
        font = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(ttfFont));
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void addAllChars(String chars) throws Exception {
        final Font          font  = this.font.deriveFont(size);
        // The fallback is the default logical font at the size truncated to int.
        final Font          df    = new Font(null, Font.PLAIN, (int)size);
        // The cell is 4 by 6 times the size, for example 40 by 60 at size 10; placing the origin
        // at its centre keeps glyph parts above, below and left of the origin inside.
        final int           w     = (int)(4 * size);
        final int           h     = (int)(6 * size);
        final BufferedImage piece = new BufferedImage(w, h,BufferedImage.TYPE_INT_ARGB);
        final Map           map   = new HashMap();


        // The anti-aliasing hints follow useAntiAliasing; fractional metrics and quality rendering
        // are always on.
        map.put(RenderingHints.KEY_ANTIALIASING,
                useAntiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON
                                : RenderingHints.VALUE_ANTIALIAS_OFF);
        map.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                useAntiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                                : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        map.put(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        map.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        
        Graphics2D g2 = piece.createGraphics();
        g2.setRenderingHints(map);
        g2.translate(w / 2, h / 2);

        // The colour is built from RGB only, so glyphs are drawn opaque and fgColor's alpha is not
        // used here.
        g2.setColor(new Color(fgColor & 0xFFFFFF));

        int[] data = new int[w * h];
        // Reused to wipe the cell to bgColor before each character.
        Arrays.fill(data, bgColor);

        char[] tmp = new char[1];

        // Walks from the last character back; characters already present, including repeats within
        // the string, are skipped.
        for (int i=chars.length(); --i>=0;) {
            char      c = chars.charAt(i);
            Symbol cm = new Symbol(c);
            tmp[0] = c;
            if (hasSymbolForChar(c)) continue;

            Font f = font;
            // A glyph missing from the font is drawn with the fallback and flagged wrong; a glyph
            // missing from both stops the run with an exception.
            if (!f.canDisplay(c)) {
                f = df;
                cm.setWrong(true);
                System.out.println("Character 0x" + Integer.toHexString(c) + " not present in this font");
                if (!f.canDisplay(c)) {
                    throw new Exception("Character 0x" + Integer.toHexString(c) + " not present in default font");
                }
            }
            g2.setFont(f);
            piece.setRGB(0, 0, w, h, data, 0, w);

            // Each method draws at the translated origin; an unknown value draws nothing.
            switch (drawMethod) {
                case DRAW_CHAR:
                    g2.drawChars(tmp, 0, 1, 0, 0);
                    break;

                case DRAW_OUTLINE:
                    TextLayout textLayout = new TextLayout(new String(tmp), f, g2.getFontRenderContext());
                    Shape s = textLayout.getOutline(null);
                    g2.fill(s);
                    break;
                case DRAW_GLYPH:
                    GlyphVector glyphVector = f.createGlyphVector(g2.getFontRenderContext(), new String(tmp));
                    g2.drawGlyphVector(glyphVector, 0, 0);
                    break;

                default:
            }

            // The whole cell is grabbed, so dx and dy stay 0 and the box is relative to the cell;
            // adding the symbol recomputes the shared box over all glyphs.
            cm.grabCharAsAlphaChannel(piece, 0, 0, w, h, minAlpha, alphaKoef);
            addSymbol(cm, false);
        }
    }

    public boolean isUseAntiAliasing() {
        return useAntiAliasing;
    }

    public void setUseAntiAliasing(boolean useAntiAliasing) {
        this.useAntiAliasing = useAntiAliasing;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getFgColor() {
        return fgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
    }
}
