package com.belrevex.fastaccess.common.returnvalue;

/**
 * Single-method contract that produces an identifier string on each call.
 */
public interface IdGenerator {
    public String generate();
}
