/*
 * Empty subclass; every behaviour is inherited from AbstractCharset unchanged.
 */
package com.dalrobex.utils.fontrex;

public class FontpressCharset extends AbstractCharset {
}
