package com.belrevex.fastaccess.common.hutil.test;

//忽略
public interface NoneTests {
}
