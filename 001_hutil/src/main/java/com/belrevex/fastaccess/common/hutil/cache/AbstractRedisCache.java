/*
 * Keeps values of type V as JSON in one Redis hash per cache class and refreshes them on a timer.
 * Each entry is a hash field named k.toString(). get parses that field back with fastjson into the
 * class taken from the subclass's second type argument, reload writes or deletes one field, and
 * getAndReload falls back to a Reloader on a miss. A daemon thread started in the constructor
 * sleeps getIntervalOfReloadAll() minutes and then calls reloadAll. If the optional ReloadStrategy
 * allows it and cache.isOk(), reloadAll reads every field name, converts it with convertType and
 * hands the keys to the subclass's reloadAll(List). Each Redis call goes through
 * JedisUtil.execute.
 */
package com.belrevex.fastaccess.common.hutil.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.belrevex.fastaccess.common.hutil.jedis.JedisCommand;
import com.belrevex.fastaccess.common.hutil.jedis.JedisUtil;
import com.belrevex.fastaccess.common.log.Log;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

public abstract class AbstractRedisCache<K, V> implements HCache<K, V> {

    @Resource
    protected JedisUtil cache;

    protected Class<?> keyClass;
    protected Class<?> valueClass;

    @Autowired(required = false)
    protected ReloadStrategy reloadStrategy;

    private class NamedThreadFactory implements ThreadFactory {

        private String name;

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(name);
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Field initializers run before the constructor body, so getName() already sees the subclass
     * here; for a class UserCache the thread name is reloadall_cache_usercache.
     */
    private ExecutorService reloadAllExecutor = Executors
            .newCachedThreadPool(new NamedThreadFactory("reloadall_" + getName()));

    /**
     * The concrete class must extend AbstractRedisCache directly with concrete type arguments, or
     * the casts fail; UserCache extends AbstractRedisCache<Integer, User> gives keyClass Integer
     * and valueClass User.
     */
    public AbstractRedisCache() {
        init();
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        keyClass = (Class<?>) type.getActualTypeArguments()[0];
        valueClass = (Class<?>) type.getActualTypeArguments()[1];
    }

    /**
     * this() has already started the reload thread, but that thread sleeps a full interval before
     * it first uses cache.
     */
    public AbstractRedisCache(JedisUtil cache) {
        this();
        this.cache = cache;
    }

    private void init() {
        reloadAllExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Nothing reloads at startup because the loop sleeps first. An interrupt, as from
                // shutdownNow in preDestroy, ends the loop, while any other exception is logged
                // and the loop continues.
                while (true) {
                    try {
                        TimeUnit.MINUTES.sleep(getIntervalOfReloadAll());
                        reloadAll();
                    } catch (InterruptedException e) {
                        Log.warn("reloadAllExetor occrued InterruptedException", e);
                        break;
                    } catch (Exception e) {
                        Log.warn("reloadAllExetor occrued Exception", e);
                    }
                }
            }
        });
    }

    /**
     * Spring closing the context interrupts the reload loop, which ends it.
     */
    @PreDestroy
    private void preDestroy() {
        reloadAllExecutor.shutdownNow();
    }

    @Override
    public void reload(K k, V v) {
        if (!cache.isOk()) {
            return;
        }
        // A null value removes the field instead of storing JSON for null.
        if (v != null) {
            _put(k, v);
        } else {
            _del(k);
        }
    }

    protected String getName() {
        // OrderCache maps to the hash key cache_ordercache, so two classes with the same simple
        // name share one hash.
        return "cache_" + getClass().getSimpleName().toLowerCase();
    }

    /**
     * Minutes between full reloads; subclasses override this to change the period.
     */
    protected Integer getIntervalOfReloadAll() {
        return 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(K k) {
        if (!cache.isOk()) {
            return null;
        }
        String value = _get(k.toString());
        // A missing field and an empty string both count as a miss.
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        Log.info("hit " + getName() + " cache,key:" + k);
        return (V) JSON.parseObject(value, valueClass);
    }

    @Override
    public void reloadAll() {
        Log.info("reloadAll " + getName() + " start");
        // With no ReloadStrategy bean, every run reloads.
        if (reloadStrategy != null && !reloadStrategy.canReload()) {
            Log.info("reloadStrategy.canReload() is false");
            return;
        }
        Log.info("reloadStrategy.canReload() is true");
        if (!cache.isOk()) {
            Log.info("cache is not ok. stop reloadAll");
            return;
        }
        long time = System.currentTimeMillis();
        // Only keys already present in the hash are reloaded; keys that were never cached are not
        // found here.
        List<String> keyList = _keys();
        reloadAll(toKeyType(keyList));
        long spent_time = System.currentTimeMillis() - time;
        Log.info("reloadAll " + getName() + " end,spent_time:" + spent_time);
    }

    private List<K> toKeyType(List<String> keyList) {
        List<K> list = new ArrayList<>();
        for (String key : keyList) {
            list.add(convertType(key));
        }
        return list;
    }

    protected abstract K convertType(String key);

    protected abstract void reloadAll(List<K> keys);

    protected Boolean _put(final K k, final V v) {
        return cache.execute(new JedisCommand<Boolean>() {

            @Override
            public Boolean execute(Jedis connection) {
                connection.hset(getName(), k.toString(), JSON.toJSONString(v));
                return true;
            }
        });
    }

    protected String _get(final String k) {

        return cache.execute(new JedisCommand<String>() {

            @Override
            public String execute(Jedis connection) {
                return connection.hget(getName(), k);
            }
        });
    }

    protected Boolean _del(final K k) {
        return cache.execute(new JedisCommand<Boolean>() {

            @Override
            public Boolean execute(Jedis connection) {
                connection.hdel(getName(), k.toString());
                return true;
            }
        });
    }

    protected List<String> _keys() {
        return cache.execute(new JedisCommand<List<String>>() {

            @Override
            public List<String> execute(Jedis connection) {
                return new ArrayList<>(connection.hkeys(getName()));
            }
        });
    }

    @Override
    public V getAndReload(K k, Reloader<K, V> reloader) {
        V v = get(k);
        if (v != null) {
            return v;
        }
        // A null from the loader is not cached, so every later miss calls the loader again.
        v = reloader.load(k);
        if (v != null) {
            reload(k, v);
            return v;
        }
        return null;
    }

    /**
     * Helper for subclasses with Integer keys; a non-numeric field name throws
     * NumberFormatException.
     */
    protected List<Integer> toIntegerList(List<String> keylist) {
        List<Integer> list = new ArrayList<>();
        for (String key : keylist) {
            list.add(Integer.valueOf(key));
        }
        return list;
    }
}
