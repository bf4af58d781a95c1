package com.belrevex.fastaccess.common.returnvalue;

/**
 * Exposes the request id and exception id attached to an outcome.
 */
public interface Track {

    public String getRequestId();

    public String getExceptionId();
}
