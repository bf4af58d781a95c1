/*
 * Contract for a named health check that reports pass or fail.
 */
package com.belrevex.fastaccess.common.hutil.tencentcloud.checker;

public interface Checker {

	public String name();

	public boolean check();

}
