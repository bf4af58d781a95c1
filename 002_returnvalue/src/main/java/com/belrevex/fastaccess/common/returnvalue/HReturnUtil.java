/*
 * Static helpers that compare two return codes by their code string alone, ignoring group and
 * description, and wrap a value, or VoidValue.instance, in a ReturnValue.
 */
package com.belrevex.fastaccess.common.returnvalue;

public class HReturnUtil {
    public static boolean eq(ReturnCode returnCode1, ReturnCode returnCode2) {
        return returnCode1.getCode().equals(returnCode2.getCode());
    }

    public static <T> ReturnValue<T> creatSuccessful(T value) {
        return new ReturnValue<T>(value);
    }

    public static ReturnValue<?> creatSuccessful() {
        return HReturnUtil.creatSuccessful(VoidValue.instance);
    }
}
