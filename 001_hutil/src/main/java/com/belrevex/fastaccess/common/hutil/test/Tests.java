package com.belrevex.fastaccess.common.hutil.test;

//测试
public interface Tests {
}
