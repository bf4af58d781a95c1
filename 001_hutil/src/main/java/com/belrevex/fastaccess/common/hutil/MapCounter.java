/*
 * Counts occurrences per key and hands the counts out once. put starts a key at 1 and increments
 * it afterwards, so a, b, a gives {a=2, b=1}. getCounter returns the live internal map on its
 * first call and throws HException with MAP_COUNTER_ONLY_ONCE_GET on every later call.
 */
package com.belrevex.fastaccess.common.hutil;

import com.belrevex.fastaccess.common.hutil.returncode.HUtilReturnCode;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 根据key统计value出现的次数，一个MapCounter实例只能调用一次getCounter()
 * @param <K>
 */
public class MapCounter<K> {
    private Map<K, Integer> counter = new HashMap<>();

    private AtomicBoolean get = new AtomicBoolean(false);

    public void put(K key) {
        Integer num = counter.get(key);
        if(null == num) {
            counter.put(key, 1);
            return;
        }
        counter.put(key, ++num);
    }

    public Map<K, Integer> getCounter() {
        if (get.compareAndSet(false, true)) {
            return counter;
        }
        throw HException.HExceptionBuilder.newBuilder(HUtilReturnCode.MAP_COUNTER_ONLY_ONCE_GET).build();
    }

}
