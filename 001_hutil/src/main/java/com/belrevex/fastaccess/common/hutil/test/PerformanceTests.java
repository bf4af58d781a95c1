package com.belrevex.fastaccess.common.hutil.test;

//性能测试
public interface PerformanceTests extends SlowTests {
}
