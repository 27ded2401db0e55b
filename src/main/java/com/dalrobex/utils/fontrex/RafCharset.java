/*
 * Empty subclass relying entirely on AbstractCharset for symbols and bounds.
 */
package com.dalrobex.utils.fontrex;

public class RafCharset extends AbstractCharset {
}
