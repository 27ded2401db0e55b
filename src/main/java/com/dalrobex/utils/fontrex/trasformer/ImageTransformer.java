package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;

import java.io.File;
import java.util.List;

public class ImageTransformer extends AbstractTransformer {
    public static String ID = "img";

    protected File outputFile;

    public ImageTransformer(boolean prcExport) {
        super(prcExport);
    }

    public AbstractCharset process(AbstractCharset charsetStream, List inputFiles, List exportFiles) {
        if (isExporter) {
            if (outputFile==null) Fontrex.error(ID + " export file not specified");
            try { export(charsetStream, outputFile); } catch (Exception e) { Fontrex.error(e.getMessage()); }
        } else {
            Fontrex.error(ID + " import not supported");
        }
        return charsetStream;
    }

    public void configure(Arguments args) {
        if (isExporter) {
            while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
                String arg = args.fetchArgument();
                if ("-file".equals(arg)) outputFile = new File(args.fetchArgument());
                else if ("-sp".equals(arg)) setMargins(args.fetchInt(), args.fetchInt(), args.fetchInt(), args.fetchInt());
            }
        }
    }

    public void export(AbstractCharset cs, File fileToWrire) throws Exception {

    }
}
