package com.belrevex.fastaccess.common.returnvalue;

import java.io.Serializable;

/**
 * 仅表示返回了一个无意义的结果
 *
 */
public class VoidValue implements Serializable {
    private static final long   serialVersionUID = 4151168318879040691L;
    /**
     * Shared payload that HReturnUtil.creatSuccessful() uses when there is no result.
     */
    public static final VoidValue instance         = new VoidValue();
}
