/*
 * Small tests for HtmlUtils tag handling, device code lookup, the read-once MapCounter and field
 * injection by DITestUtil.
 */
package com.belrevex.fastaccess.common.hutil;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.di.DITestUtil;
import com.belrevex.fastaccess.common.hutil.returncode.HUtilReturnCode;
import com.belrevex.fastaccess.common.hutil.test.UnitTests;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(UnitTests.class)
public class SmallUtilsTest {

	@Test
	public void htmlTagsAreStrippedAndMatched() {
		assertEquals("hi there", HtmlUtils.discardTags("<p class=\"a\">hi <b>there</b></p>"));
		// Only tags named b are removed and their text is kept; the i tags stay.
		assertEquals("<i>x</i>y", HtmlUtils.replace("<i>x</i><b>y</b>", "b"));
		String html = "<div class=\"xu-study\" id=1></div><div class=\"other\"></div>";
		assertEquals(Collections.singletonList("<div class=\"xu-study\" id=1></div>"),
				HtmlUtils.match(Collections.<String>emptyList(), html));
	}

	@Test
	public void deviceCodesMapToModels() {
		assertEquals("iPhone X", IOSDeviceInfo.getModel("iPhone10,6"));
		assertEquals("iPad 2 Wifi", IOSDeviceInfo.getModel("iPad2,4"));
		// An unknown code comes back unchanged, while an empty code gives the fixed fallback text.
		assertEquals("iPhone99,1", IOSDeviceInfo.getModel("iPhone99,1"));
		assertEquals("unknow", IOSDeviceInfo.getModel(""));
	}

	@Test
	public void mapCounterCountsAndIsReadOnce() {
		MapCounter<String> counter = new MapCounter<String>();
		for (String s : Arrays.asList("a", "b", "a")) {
			counter.put(s);
		}
		Map<String, Integer> counts = counter.getCounter();
		assertEquals(Integer.valueOf(2), counts.get("a"));
		assertEquals(Integer.valueOf(1), counts.get("b"));
		try {
			// A second getCounter call is expected to throw MAP_COUNTER_ONLY_ONCE_GET.
			counter.getCounter();
			fail();
		} catch (HException e) {
			assertEquals(HUtilReturnCode.MAP_COUNTER_ONLY_ONCE_GET.getCode(), e.getCode());
		}
	}

	/**
	 * Fields of several types show which ones inject fills: the list and the Object by type, but
	 * not the String, Integer or StringBuilder.
	 */
	static class Target {
		List<String> list;
		Object any;
		String text = "keep";
		Integer number = 1;
		StringBuilder builder;
	}

	@Test
	public void injectSetsFieldsByTypeButNotStringsOrWrappers() {
		Target target = new Target();
		List<String> list = Arrays.asList("x");
		DITestUtil.getInstance().inject(target, list, "changed", 5);
		assertSame(list, target.list);
		// Object accepts every value; the last one wins
		assertEquals(5, target.any);
		assertEquals("keep", target.text);
		assertEquals(Integer.valueOf(1), target.number);
		// No passed value is a StringBuilder, so this field stays null.
		assertNull(target.builder);
	}
}
