/*
 * Static checks that throw InfoException carrying the given module text, either when a condition
 * is false or unconditionally.
 */
package com.normenix.persistence;

import com.normenix.util.InfoException;

public class Assert {

    public static final void doAssert(boolean p_booleanValue, String p_module)
        throws InfoException {
        if (!p_booleanValue)
            throw new InfoException(p_module);
    }

    public static final void alert(String p_module) throws InfoException {
        throw new InfoException(p_module);
    }
}
