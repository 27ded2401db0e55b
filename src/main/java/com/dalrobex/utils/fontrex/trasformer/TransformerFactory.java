/*
 * Maps a format name to a new transformer and recognises the -im and -ex flags that open each
 * transformer's argument group. The configure loops of the transformers stop parsing when they
 * reach one of these flags.
 */
package com.dalrobex.utils.fontrex.trasformer;

import com.dalrobex.utils.fontrex.Arguments;
import com.dalrobex.utils.fontrex.Fontrex;

/**
 * Фабрика трансформаторов наборов символов
 * TransformerFactory.createTransformer(formatString, isExporter) - создает экземпляр трансформатора
 *  для формата, указанного в параметре formatString, и с типом, указанным в isExporter 
 */
public class TransformerFactory {
	
	public static final String IMPORTER_ARG_NAME = "-im";
	public static final String EXPORTER_ARG_NAME = "-ex";
	
	public static AbstractTransformer createTransformer(String formatString, boolean isExporter){
		// Names are compared in this order against each transformer's identifier, and
		// IfontTransformer is matched by its SIGNATURE.
		if(IfontTransformer.SIGNATURE.equals(formatString)) return new IfontTransformer(isExporter);
		else if(FontpressTransformer.ID.equals(formatString)) return new FontpressTransformer(isExporter);
		else if(TTFTransformer.ID.equals(formatString)) return new TTFTransformer(isExporter);
		else if(RafTransformer.ID.equals(formatString)) return new RafTransformer(isExporter);
		else if(CustomTransformer.ID.equals(formatString)) return new CustomTransformer(isExporter);
		else if(VFontTransformer.ID.equals(formatString)) return new VFontTransformer(isExporter);
		else if(ImageTransformer.ID.equals(formatString)) return new ImageTransformer(isExporter);
		else Fontrex.error("unknown font format: "+formatString);
		// Returned only when no name matched and Fontrex.error returned.
		return null;
	}
	
	public static boolean isNewTransformerExporter(Arguments args){
		String arg = args.getArgument();
		return EXPORTER_ARG_NAME.equals(arg);
	}
	
	/**
	 * True for either -im or -ex on the current argument, which marks the end of the current
	 * transformer's options.
	 */
	public static boolean isNewTransformerArgument(Arguments args){
		String arg = args.getArgument();
		return IMPORTER_ARG_NAME.equals(arg) || EXPORTER_ARG_NAME.equals(arg);
	}
}
