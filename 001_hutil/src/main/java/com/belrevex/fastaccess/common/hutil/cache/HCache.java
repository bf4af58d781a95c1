package com.belrevex.fastaccess.common.hutil.cache;

/**
 * In AbstractRedisCache, get returns null for an absent entry, and reload with a null value
 * removes the entry.
 */
public interface HCache<K, V> {

    /**
     * 重新加载缓存
     * 
     * @param k
     * @param v
     */
    public void reload(K k, V v);

    /**
     * 先从缓存取，取到则用缓存的，取不到则用reloader取，并重新填充缓存
     * 
     * @param k
     * @param reloader
     * @return
     */
    public V getAndReload(K k, Reloader<K, V> reloader);

    /**
     * 重新加载所有的缓存
     */
    public void reloadAll();

    /**
     * 从缓存中取
     * 
     * @param k
     * @return
     */
    public V get(K k);

}
