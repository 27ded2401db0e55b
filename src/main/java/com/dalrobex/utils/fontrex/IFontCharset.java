/*
 * Declares no members; symbol handling is inherited from AbstractCharset.
 */
package com.dalrobex.utils.fontrex;

public class IFontCharset extends AbstractCharset {
}
