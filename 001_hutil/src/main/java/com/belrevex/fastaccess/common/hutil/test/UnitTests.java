package com.belrevex.fastaccess.common.hutil.test;

//单元测试
public interface UnitTests extends Tests {
}
