/*
 * Command-line entry point that builds a chain of transformers from the arguments and runs them in
 * order. When the factory treats the current argument as a transformer marker, the marker is
 * skipped, the next argument names the transformer, and the transformer's configure reads its own
 * options. Any other argument ends the program. Each transformer gets the charset returned by the
 * one before it, null for the first, plus the lists of transformers already run and still waiting.
 */
package com.dalrobex.utils.fontrex;

import com.dalrobex.utils.fontrex.trasformer.AbstractTransformer;
import com.dalrobex.utils.fontrex.trasformer.TransformerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fontrex {
    public static void main(String[] args) {
        List transformers = new ArrayList();
        Arguments arguments = new Arguments(args);

        while (arguments.hasUnfetchedArguments()) {
            if (TransformerFactory.isNewTransformerArgument(arguments)) {
                boolean isExporter = TransformerFactory.isNewTransformerExporter(arguments);
                arguments.skipArgument();
                AbstractTransformer transformer = TransformerFactory.createTransformer(arguments.fetchArgument(), isExporter);
                transformer.configure(arguments);
                transformers.add(transformer);
            } else {
                error("unexpected arg: " + arguments.getArgument());
            }
        }

        AbstractCharset charset = null;
        List processedTrans = new ArrayList();
        List unprocessedTrans = new ArrayList(transformers);
        for (Iterator it = transformers.iterator(); it.hasNext();) {
            AbstractTransformer transformer = (AbstractTransformer)it.next();
            charset = transformer.process(charset, processedTrans, unprocessedTrans);
            processedTrans.add(transformer);
            unprocessedTrans.remove(transformer);
        }
    }

    /**
     * Prints the message and exits with status -1, so callers never continue past it.
     */
    public static void error(String txt) {
        System.err.println(txt);
        System.exit(-1);
    }

    public static void warning(String txt) {
        System.err.println(txt);
    }

}
