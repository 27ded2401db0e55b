/*
 * Draws every glyph of a charset, in iterator order, into one row of equal cells of a PNG; import
 * is only reported as an error.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.Symbol;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageTransformer extends AbstractTransformer {
    public static String ID = "img";

    protected File outputFile;

    public ImageTransformer(boolean isExporter) {
        super(isExporter);
    }

    public AbstractCharset process(AbstractCharset charsetStream, List prevTransformers, List nextTransformers) {
        if (isExporter) {
            if (outputFile==null) Fontrex.error(ID + " export file not specified");
            try { export(charsetStream, outputFile); } catch (Exception e) { Fontrex.error(e.getMessage()); }
        } else {
            Fontrex.error(ID + " import not supported");
        }
        return charsetStream;
    }

    /**
     * Here -sp sets the four margins; in import mode no arguments are consumed.
     */
    public void configure(Arguments args) {
        if (isExporter) {
            while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
                String arg = args.fetchArgument();
                if ("-file".equals(arg)) outputFile = new File(args.fetchArgument());
                else if ("-sp".equals(arg)) setMargins(args.fetchInt(), args.fetchInt(), args.fetchInt(), args.fetchInt());
            }
        }
    }

    /**
     * A cell is the widest glyph plus left and right margins, so 3 symbols 10 wide with margins 2
     * give a 42-pixel image. Its height is the tallest glyph plus top and bottom margins. Glyphs
     * are drawn white at their cell's margin offset.
     */
    public void export(AbstractCharset cs, File fileToWrite) throws Exception {
        createParentDir(fileToWrite);
        Rectangle charRect = cs.getMaxBounds();
        int cellWidth = charRect.width + marginLeft + marginRight;
        BufferedImage result = new BufferedImage(cellWidth * cs.getCharsNum(), charRect.height + marginTop + marginBottom, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (Iterator it = cs.getCharsIterator(); it.hasNext();) {
            Symbol sym = (Symbol)it.next();
            sym.drawChar(cellWidth * x++ + marginLeft, marginTop, result, 0, 0xffffffff, true);
        }
        ImageIO.write(result, "png", fileToWrite);
    }
}
