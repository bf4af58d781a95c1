package com.belrevex.fastaccess.common.hutil.test;

//慢测试
public interface SlowTests extends Tests {
}
