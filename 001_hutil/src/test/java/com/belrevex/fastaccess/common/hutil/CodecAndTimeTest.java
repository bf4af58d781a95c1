/*
 * Checks codec helpers against fixed expected outputs, and checks that HDateUtil and DateRange
 * follow the HTimeUtilManager clock. It also checks that HFileUtil prefers the classpath over the
 * file system.
 */
package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.test.UnitTests;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(UnitTests.class)
public class CodecAndTimeTest {

	@After
	public void resetClock() {
		// The clock offset is static state, so it is reset after every test to keep other tests on
		// real time.
		HTimeUtilManager.setOffset(0);
	}

	@Test
	public void codecsGiveKnownValues() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CodecUtil.encryptToMd5("abc"));
		assertEquals("ec0405c5aef93e771cd80e0db180b88b", CodecUtil.encryptToMd5("abc", 2));
		// With a count of 0 the input is expected back unchanged.
		assertEquals("abc", CodecUtil.encryptToMd5("abc", 0));
		assertEquals("Pj4+Pw==", CodecUtil.encodeBase64(">>>?"));
		// The URL-safe form is expected to use - in place of + and to drop the = padding.
		assertEquals("Pj4-Pw", CodecUtil.encodeSafeBase64(">>>?"));
		assertEquals("你好", CodecUtil.decodeBase64(CodecUtil.encodeBase64("你好")));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CodecUtil.SHA1("abc"));
		assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=",
				CodecUtil.hmacSha1Base64("The quick brown fox jumps over the lazy dog", "key"));
	}

	@Test(expected = HException.class)
	public void hmacWithoutKeyThrowsHException() {
		CodecUtil.hmacSha1Base64("text", null);
	}

	@Test
	public void shiftedClockShowsInDatesAndRanges() {
		HTimeUtilManager.setCurrentTime("yyyy-MM-dd HH:mm:ss", "2020-02-29 23:59:58");
		assertEquals("2020-02-29", HDateUtil.formatCurrentDate("yyyy-MM-dd"));
		// The end is one day (86400000 ms) after the shifted now, which lands on the next calendar
		// day in the next month.
		DateRange range = new DateRange(HDateUtil.newDate(), new Date(HTimeUtil.currentTimeMillis() + 86400000L));
		assertEquals("2020-02-29", range.getStartDate());
		// Only the tens of seconds are checked because the clock keeps moving from the set time
		// while the test runs.
		assertTrue(range.getStartDateTime().startsWith("2020-02-29 23:59:5"));
		assertEquals("2020-03-01", range.getEndDate());

		HTimeUtilManager.setOffset(-3600000L);
		assertEquals(-3600000L, HTimeUtilManager.getOffset());
		long lag = System.currentTimeMillis() - HTimeUtil.currentTimeMillis();
		// An offset of -3600000 ms puts HTimeUtil one hour behind the system clock; the 10 s
		// margin covers the time between the two reads.
		assertTrue(lag >= 3600000L && lag < 3610000L);
	}

	@Test(expected = RuntimeException.class)
	public void unparsableTimeIsRefused() {
		HTimeUtilManager.setCurrentTime("yyyy-MM-dd", "not a date");
	}

	@Test
	public void classpathFileComesBeforeFileSystem() throws Exception {
		java.io.File onDisk = new java.io.File("hfile.txt");
		java.nio.file.Files.write(onDisk.toPath(), "disk".getBytes());
		try {
			// A disk file of the same name holds different text, so the classpath copy is expected
			// to win.
			assertEquals("classpathfile", HFileUtil.readAll("hfile.txt"));
		} finally {
			onDisk.delete();
		}
		java.io.File tmp = java.io.File.createTempFile("hfile", ".txt");
		java.nio.file.Files.write(tmp.toPath(), "x\ny".getBytes());
		assertEquals(java.util.Arrays.asList("x", "y"), HFileUtil.readLines(tmp.getAbsolutePath()));
		tmp.delete();
		try {
			HFileUtil.readAll(tmp.getAbsolutePath());
			fail();
		} catch (RuntimeException e) {
			// Reading a deleted file is expected to fail with a RuntimeException wrapping
			// FileNotFoundException.
			assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
		}
	}
}
