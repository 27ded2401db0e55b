/*
 * Walks the command-line words in order with one cursor. Peeking leaves the cursor in place and
 * fetching advances it. The typed fetchers end the program when no word is left.
 */
package com.dalrobex.utils.fontrex;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
    protected List arguments = new ArrayList();

    protected int curArgNum;

    /**
     * Null and empty strings are dropped, so they never take a position.
     */
    public Arguments(String[] args) {
        for (int i=-1; ++i<args.length;) {
            String argi = args[i];
            if (argi != null && argi.length() > 0) {
                arguments.add(argi);
            }
        }
    }

    public boolean hasUnfetchedArguments() {
        return curArgNum < arguments.size();
    }

    public String getArgument() {
        if (curArgNum < arguments.size()) {
            return (String)arguments.get(curArgNum);
        }

        return null;
    }

    public String fetchArgument() {
        if (curArgNum < arguments.size()) {
            return (String)arguments.get(curArgNum++);
        }

        return null;
    }

    public float fetchFloat() {
        return Float.parseFloat(fetchString().toUpperCase());
    }

    /**
     * A 0x prefix selects hex; parsing as a long and then casting turns 0xFFFFFFFF into -1, a full
     * ARGB value.
     */
    public int fetchInt() {
        String str = fetchString().toUpperCase();
        int radix = 10;
        if (str.startsWith("0X")) {
            str = str.substring(2);
            radix = 16;
        }
        return (int)Long.parseLong(str, radix);
    }

    public String fetchString() {
        if (curArgNum < arguments.size()) {
            return (String)arguments.get(curArgNum++);
        } else {
            Fontrex.error("unexpected end of arguments list");
        }

        return null;
    }

    /**
     * Has no bounds check, so the cursor may pass the end.
     */
    public void skipArgument() {
        curArgNum++;
    }

}
