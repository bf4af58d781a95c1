/*
 * Base for checkers that stores the name returned by name(); the no-argument constructor leaves it
 * null.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

public abstract class AbstractChecker implements Checker {

	protected String name;

	public AbstractChecker() {
	}

	public AbstractChecker(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}
}
