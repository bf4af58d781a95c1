/*
 * Checks that HPackageUtil.getAllClasses lists every class of a package, nested classes and
 * annotation types included, whether the package sits in a directory or inside a jar. It also
 * checks that the overload taking an annotation keeps only the classes that carry it, and that an
 * unknown package gives an empty array.
 */
package com.belrevex.fastaccess.common.hutil.pkg;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.hutil.HPackageUtil;
import com.belrevex.fastaccess.common.hutil.test.UnitTests;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(UnitTests.class)
public class HPackageUtilTest {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Marked {
	}

	@Marked
	static class A {
	}

	static class B {
	}

	@Test
	public void listsClassesOfPackageAndFiltersByAnnotation() {
		String pkg = getClass().getPackage().getName();
		assertEquals(new HashSet<Class<?>>(Arrays.asList(HPackageUtilTest.class, A.class, B.class, Marked.class)),
				new HashSet<Class<?>>(Arrays.asList(HPackageUtil.getAllClasses(pkg))));
		assertArrayEquals(new Class<?>[] { A.class }, HPackageUtil.getAllClasses(pkg, Marked.class));
		assertEquals(0, HPackageUtil.getAllClasses("no.such.pkg").length);
		// a package inside a jar
		assertTrue(Arrays.asList(HPackageUtil.getAllClasses(Category.class.getPackage().getName())).contains(Category.class));
	}
}
