/*
 * Keeps glyph symbols ordered by character, plus one rectangle that covers the drawn pixels of
 * every glyph. Adding a symbol without replace recomputes that rectangle from all symbols and
 * gives the same object to the symbol. Every symbol added that way therefore sees later growth.
 * Adding with replace instead moves the symbol's offsets from the origin of its old charset's box
 * to the origin of this charset's box.
 */
package com.dalrobex.utils.fontrex;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AbstractCharset {
    protected Rectangle maxBounds;

    /**
     * Character keys map to Symbol values; the TreeMap makes iteration follow character order.
     */
    protected SortedMap symbols = new TreeMap();

    public boolean addSymbol(Symbol symbol, boolean replace) {
        Character pk = new Character(symbol.getChar());
        if (symbols.containsKey(pk)) {
            if (!replace) return false;
        }
        symbols.put(pk, symbol);

        // Example: this box at (2,3) and the symbol's old box at (5,1) change dx by -3 and dy by
        // +2.
        if (replace) {
            if (maxBounds != null) {
                symbol.dx += maxBounds.x;
                symbol.dy += maxBounds.y;
                Rectangle smb = symbol.charsetMaxBounds;
                if (smb != null) {
                    symbol.dx -= smb.x;
                    symbol.dy -= smb.y;
                }
            }
        } else {
            Rectangle max = getMaxBounds();
            if (maxBounds == null) {
                maxBounds = max;
            } else {
                // Updated in place because the symbols added earlier hold this same Rectangle.
                maxBounds.setBounds(max);
            }
            symbol.charsetMaxBounds = maxBounds;
        }

        return true;
    }

    public boolean hasSymbolForChar(char ch) {
        return symbols.containsKey(new Character(ch));
    }

    public int getCharsNum() {
        return symbols.size();
    }

    /**
     * Returns the union of each symbol's pixel box moved by its dx and dy; blank symbols are
     * skipped, and the result is null when no symbol has pixels.
     */
    public Rectangle getMaxBounds() {
        Rectangle bounds = null;
        for (Iterator it = getCharsIterator(); it.hasNext();) {
            Symbol data = (Symbol)it.next();
            Rectangle abounds = data.getActualBounds();
            if (abounds == null) {
                //spaces
            } else if (abounds != null) {
                abounds.x = abounds.x + data.dx;
                abounds.y = abounds.y + data.dy;

                if (bounds == null) {
                    bounds = abounds;
                } else {
                    bounds.add(abounds);
                }
            }
        }

        return bounds;
    }

    public Iterator getCharsIterator() {
        return symbols.values().iterator();
    }

    public Rectangle getSymbolBounds(Symbol symbol) {
        Rectangle bounds = null;

        if (symbol != null) {
            bounds = symbol.getActualBounds();
        }
        // A blank or absent symbol gets a zero-size box at the origin of the shared box.
        if (bounds == null) {
            bounds = new Rectangle(getMaxBounds());
            bounds.height = 0;
            bounds.width = 0;
        }

        return bounds;
    }

    public Rectangle getSymbolBounds(char ch) {
        return getSymbolBounds((Symbol)symbols.get(new Character(ch)));
    }
}
