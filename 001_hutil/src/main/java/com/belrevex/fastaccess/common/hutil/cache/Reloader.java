/*
 * Loads a key's value on a cache miss in getAndReload.
 */
package com.belrevex.fastaccess.common.hutil.cache;

public interface Reloader<K, V> {

    V load(K k);
}
