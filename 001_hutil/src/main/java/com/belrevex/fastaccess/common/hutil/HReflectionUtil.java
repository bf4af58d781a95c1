/*
 * Reads the generic type arguments that a class passes to its superclass.
 */
package com.belrevex.fastaccess.common.hutil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class HReflectionUtil {

	/**
	 * 父类泛型参数中第index个类型，无法确定时返回Object.class
	 */
	public static Class<?> getSuperClassGenricType(Class<?> clazz, int index) {
		Type genType = clazz.getGenericSuperclass();
		if (!(genType instanceof ParameterizedType)) {
			return Object.class;
		}
		Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
		if (index < 0 || index >= params.length || !(params[index] instanceof Class)) {
			return Object.class;
		}
		// For Foo extends Base<String, List<Integer>>, index 0 gives String.class. Index 1 gives
		// Object.class, since List<Integer> is a ParameterizedType and not a Class.
		return (Class<?>) params[index];
	}
}
