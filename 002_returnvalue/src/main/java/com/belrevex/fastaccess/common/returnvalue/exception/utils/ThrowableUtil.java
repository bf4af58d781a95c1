/*
 * Finds the root cause of a throwable by following its cause chain.
 */
package com.belrevex.fastaccess.common.returnvalue.exception.utils;

/**
 * 异常工具类
 */

public class ThrowableUtil {
    // 防止死循环
    private static int maxSteps = 100;

    public static Throwable getOrignal(Throwable throwable) {
        Throwable target = throwable;
        int remaining = maxSteps;

        // Stops at a null or self-referencing cause, or after 100 hops; a null argument throws
        // NullPointerException.
        while (target.getCause() != null && target != target.getCause() && remaining-- > 0) {
            target = target.getCause();
        }

        return target;
    }
}
