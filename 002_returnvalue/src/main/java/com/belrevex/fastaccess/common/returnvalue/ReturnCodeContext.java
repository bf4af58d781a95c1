package com.belrevex.fastaccess.common.returnvalue;

import java.util.Map;

/**
 * Contract for a string-keyed attribute map carried alongside a return code.
 */
public interface ReturnCodeContext {
    public void setAttribute(String key, Object value);

    public Object getAttribute(String key);

    public Map<String, Object> context();
}
