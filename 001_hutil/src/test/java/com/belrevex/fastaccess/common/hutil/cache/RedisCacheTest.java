/*
 * Runs a throwaway redis-server on a free loopback port for the whole class and tests
 * AbstractRedisCache through the UserCache subclass, which a Spring context wires with a JedisUtil
 * and an optional ReloadStrategy. Covered: values kept as JSON in a Redis hash named after the
 * cache, lazy loading through a Reloader, reloadAll allowed or skipped by the strategy, a daemon
 * reload thread that ends with its context, and null results when Redis can't be reached. Each
 * cache(...) call builds a new context and flushes the server, so tests don't see each other's
 * keys.
 */
package com.belrevex.fastaccess.common.hutil.cache;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.HIPUtil;
import com.belrevex.fastaccess.common.hutil.jedis.JedisUtil;
import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Category(IntegrationTests.class)
public class RedisCacheTest {

	public static class User {
		public String name;

		public User() {
		}

		User(String name) {
			this.name = name;
		}
	}

	/**
	 * convertType turns the hash field text back into the Integer key. reloadAll only records the
	 * keys it is handed, so a test can see which keys the base class passed; the field stays null
	 * when no call came.
	 */
	public static class UserCache extends AbstractRedisCache<Integer, User> {
		List<Integer> reloaded;

		public UserCache() {
		}

		public UserCache(JedisUtil cache) {
			super(cache);
		}

		@Override
		protected Integer convertType(String key) {
			return Integer.valueOf(key);
		}

		@Override
		protected void reloadAll(List<Integer> keys) {
			reloaded = keys;
		}
	}

	private static Process redis;
	private static int port;

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startRedis() throws Exception {
		port = freePort();
		// An empty --save and --appendonly no keep the server from writing anything to disk;
		// inheritIO sends its output to the test log.
		redis = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").inheritIO().start();
		JedisUtil jedis = new JedisUtil("127.0.0.1", port);
		// Polls up to 100 times at 100 ms, so the server has about 10 s to start answering before
		// the assertion fails.
		for (int i = 0; i < 100 && !jedis.isOk(); i++) {
			Thread.sleep(100);
		}
		assertTrue(jedis.isOk());
	}

	@AfterClass
	public static void stopRedis() {
		redis.destroy();
	}

	private UserCache cache(ReloadStrategy strategy) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean(JedisUtil.class, "127.0.0.1", port);
		// The ReloadStrategy bean is registered only when one is given, so cache(null) tests the
		// cache with no strategy bean in the context.
		if (strategy != null) {
			context.registerBean(ReloadStrategy.class, () -> strategy);
		}
		context.registerBean(UserCache.class);
		context.refresh();
		UserCache cache = context.getBean(UserCache.class);
		// flushAll empties the whole server, which also drops keys left behind by earlier tests.
		cache.cache.execute(connection -> connection.flushAll());
		return cache;
	}

	@Test
	public void reloadAndGetRoundTripAsJson() {
		UserCache cache = cache(null);
		cache.reload(1, new User("ann"));
		assertEquals("ann", cache.get(1).name);
		// Pins the storage layout: hash cache_usercache, field "1", value the JSON of the User.
		assertEquals("{\"name\":\"ann\"}", cache.cache.execute(connection -> connection.hget("cache_usercache", "1")));
		cache.reload(1, null);
		assertNull(cache.get(1));
	}

	@Test
	public void getAndReloadLoadsOnceThenHits() {
		UserCache cache = cache(null);
		AtomicInteger loads = new AtomicInteger();
		// Counts real loads and gives null for keys of 0 or less. Trace: key 2 loads "u2_1" (count
		// 1); the second call for key 2 is served from Redis, so the name is still "u2_1"; key -1
		// loads null without counting; so the count ends at 1.
		Reloader<Integer, User> reloader = k -> k > 0 ? new User("u" + k + "_" + loads.incrementAndGet()) : null;
		assertEquals("u2_1", cache.getAndReload(2, reloader).name);
		assertEquals("u2_1", cache.getAndReload(2, reloader).name);
		assertNull(cache.getAndReload(-1, reloader));
		assertEquals(1, loads.get());
	}

	@Test
	public void reloadAllPassesStoredKeysWhereStrategyAllows() {
		UserCache cache = cache(new IPReloadStrategy(HIPUtil.getCache(true)));
		cache.reload(3, new User("c"));
		cache.reload(4, new User("d"));
		cache.reloadAll();
		// Sorted so the check doesn't depend on the order in which the keys come back from the
		// hash.
		assertEquals(List.of(3, 4), cache.reloaded.stream().sorted().toList());

		UserCache other = cache(new IPReloadStrategy("203.0.113.9"));
		other.reload(5, new User("e"));
		other.reloadAll();
		assertNull(other.reloaded);
	}

	private static List<Thread> reloadThreads() {
		// Reload threads are found only by their name, which is derived from the cache's hash
		// name.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("reloadall_cache_usercache")).toList();
	}

	@Test
	public void closingTheContextEndsTheReloadLoop() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean(JedisUtil.class, "127.0.0.1", port);
		context.registerBean(UserCache.class);
		context.refresh();
		// Other tests' contexts may have left threads with the same name running, so the test
		// compares counts before and after closing instead of expecting zero.
		int running = reloadThreads().size();
		assertTrue(reloadThreads().stream().allMatch(Thread::isDaemon));
		context.close();
		// Waits at most 50 × 100 ms, about 5 s, for the one thread of this context to end.
		for (int i = 0; i < 50 && reloadThreads().size() == running; i++) {
			Thread.sleep(100);
		}
		assertEquals(running - 1, reloadThreads().size());
	}

	@Test
	public void redisDownGivesNull() throws Exception {
		// The port from freePort is closed again at once, so nothing listens there: reload fails
		// without throwing and get gives null. No Spring context is built for this test.
		UserCache cache = new UserCache(new JedisUtil("127.0.0.1", freePort()));
		cache.reload(1, new User("x"));
		assertNull(cache.get(1));
	}
}
