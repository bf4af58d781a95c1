package com.belrevex.fastaccess.common.returnvalue;

/**
 * Contract for an outcome named by group, code and description; SUCCESS is the success marker.
 */
public interface ReturnCode {
    public static final String SUCCESS = "SUCCESS";

    public String getGroup();

    /**
     * @return code
     */
    public String getCode();

    /**
     * @return desc
     */
    public String getDesc();
}
