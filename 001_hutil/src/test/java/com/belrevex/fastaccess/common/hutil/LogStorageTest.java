/*
 * Exercises LogStorage through a subclass that records each stored batch. It covers batching by
 * count, storing below the threshold once the clock passes the interval, storing leftovers at
 * shutdown, and keeping a batch whose store failed.
 */
package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.test.IntegrationTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@Category(IntegrationTests.class)
public class LogStorageTest {

	public static class TextStorage extends LogStorage<String> {
		/**
		 * Copy-on-write because the storage thread adds batches while the test thread reads them.
		 */
		final List<List<String>> batches = new CopyOnWriteArrayList<List<String>>();

		@Override
		protected void storeToDB(List<String> list) {
			// Stores a copy, so each recorded batch is independent of the list object passed in.
			batches.add(new ArrayList<String>(list));
		}
	}

	private static void waitFor(TextStorage storage, int batches) throws InterruptedException {
		// Polls every 100 ms for up to 5 s and returns quietly on timeout, leaving the next
		// assertion to report the failure.
		for (int i = 0; i < 50 && storage.batches.size() < batches; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void storesInBatchesAndOnceMoreAtShutdown() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean(TextStorage.class, () -> {
			TextStorage storage = new TextStorage();
			storage.setThresholdCount(5);
			storage.setOnceStorageCount(2);
			return storage;
		});
		context.refresh();
		TextStorage storage = context.getBean(TextStorage.class);
		assertTrue(storage.isSupport("x"));
		assertFalse(storage.isSupport(1));
		try {
			for (String s : Arrays.asList("a", "b", "c", "d", "e")) {
				storage.add(s);
			}
			waitFor(storage, 3);
			// With threshold 5 and batch size 2, the five items are stored as batches of 2, 2 and
			// 1.
			assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "d"), Arrays.asList("e")), storage.batches);

			// below the threshold, the interval (10 s) triggers the store
			storage.add("f");
			Thread.sleep(300);
			assertEquals(3, storage.batches.size());
			// Moving the shifted clock 11 s forward passes the interval without waiting in real
			// time.
			HTimeUtilManager.setOffset(11000);
			waitFor(storage, 4);
			assertEquals(Arrays.asList("f"), storage.batches.get(3));
		} finally {
			HTimeUtilManager.setOffset(0);
		}
		storage.add("g");
		context.close();
		// Closing the context is expected to store g before the thread ends; join waits up to 5 s
		// for that.
		storage.join(5000);
		assertEquals(Arrays.asList("g"), storage.batches.get(4));
	}

	@Test
	public void failedBatchIsKeptAndStoredAgain() throws Exception {
		TextStorage storage = new TextStorage() {
			boolean failed;

			@Override
			protected void storeToDB(List<String> list) {
				// Fails only the second store attempt, once, after a has been stored.
				if (batches.size() == 1 && !failed) {
					failed = true;
					throw new IllegalStateException("db down");
				}
				super.storeToDB(list);
			}
		};
		storage.setThresholdCount(2);
		storage.setOnceStorageCount(1);
		storage.add("a");
		storage.add("b");
		storage.start();
		waitFor(storage, 1);
		storage.setRunning(false);
		storage.join(5000);
		// b is expected to be stored on a later attempt rather than lost.
		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b")), storage.batches);
	}
}
