package com.belrevex.fastaccess.common.hutil.test;

//集成测试
public interface IntegrationTests extends SlowTests {
}
