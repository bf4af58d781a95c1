package com.belrevex.fastaccess.common.returnvalue;

import java.util.UUID;

/**
 * A new random UUID, without dashes, on each call.
 */
public class DefaultIdGenerator implements IdGenerator {

    @Override
    public String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
