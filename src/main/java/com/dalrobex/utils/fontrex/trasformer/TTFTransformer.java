/*
 * Builds a charset by rendering a TrueType font through TTFCharset, and only import is supported;
 * the exporter path reports an error. Rendering happens during configure: configureImporter
 * creates the charset, applies the options and then renders the chosen characters, so process only
 * copies the ready symbols into the pipeline.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.AbstractCharset;
import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;
import com.dalrobex.utils.fontrex.Symbol;
import com.dalrobex.utils.fontrex.TTFCharset;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class TTFTransformer extends AbstractTransformer {
	public static final String ID = "ttf";

	protected TTFCharset charset;

	public TTFTransformer(boolean isExporter) {
		super(isExporter);
	}
	
	public void configure(Arguments args) {
		if (isExporter) {
			configureExporter(args);
		} else {
			configureImporter(args);
		}
	}

	public void configureImporter(Arguments args) {
		charset = new TTFCharset();
		// The default text is printable ASCII from space to tilde, and -sf replaces it.
		text = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

		// The options only set up the charset, and rendering waits until after the loop, so option
		// order does not change the result.
		while (args.hasUnfetchedArguments() && !TransformerFactory.isNewTransformerArgument(args)) {
			String arg = args.fetchArgument();
			if ("-m".equals(arg)) {
				setDrawMethod(args.fetchInt());
			} else if ("-ttf".equals(arg)) {
				try {
					charset.setFont(new File(args.fetchString()));
				} catch (Exception e) {
					Fontrex.error("could not open file for ttf font");
				}
			} else if ("-sf".equals(arg)) {
				text = parseSymbolsFile(args);
			} else if ("-size".equals(arg)) {
				charset.setSize(args.fetchFloat());
			} else if ("-aa".equals(arg)) {
				charset.setUseAntiAliasing(true);
			} else if ("-am".equals(arg)) {
				charset.setMinAlpha(args.fetchInt());
			} else if ("-ak".equals(arg)) {
				charset.setAlphaKoef(args.fetchFloat());
			}
		}

		try {
			charset.addAllChars(text);
		} catch (Exception e) {
			Fontrex.error(e.getMessage());
		}
	}

	/*
	 * устанавливает метод построения изображения (англ. draw method)
	 */
	public void setDrawMethod(int method) {
		charset.setDrawMethod(method);
	}

	public void configureExporter(Arguments args) {
		Fontrex.error("exporter for ttf is unsupported");
	}

	public AbstractCharset process(AbstractCharset charset, List preceedingTransformers, List posteriorTransformers) {
		if (isExporter) {
			Fontrex.error("ttf export not supported");
		}
		// configure must have run in importer mode, because that is the only place this.charset is
		// created.
		if (this.charset == null) {
			Fontrex.error("ttf transformer not configured");
		}
		// если набор==null, то просто возвращаем созданный на основе TTF,
		// иначе добавляем все символы созданного TTF на набора
		if (charset != null) {
			for (Iterator iterator = this.charset.getCharsIterator(); iterator.hasNext();) {
				Symbol symbol = (Symbol) iterator.next();
				charset.addSymbol(symbol, true);
			}
			return charset;
		}
		return this.charset;
	}

}
