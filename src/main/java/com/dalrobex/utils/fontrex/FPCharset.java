/*
 * Adds nothing; storage and bounds logic all come from AbstractCharset.
 */
package com.dalrobex.utils.fontrex;

public class FPCharset extends AbstractCharset {
}
