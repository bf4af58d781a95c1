/*
 * Injects test objects into a target's fields by type instead of by field name. inject walks the
 * given objects in order. For each one, _inject scans only the fields declared on the target's own
 * class, not on its superclasses, and sets every field whose type can hold the object. Primitive,
 * wrapper and String fields are skipped. If two objects fit the same field, the later one
 * overwrites the earlier.
 */
package com.belrevex.fastaccess.common.hutil.di;

import com.google.common.primitives.Primitives;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.ReflectionUtils;

/**
 * 简单的依赖注入工具。用于测试用例给属性设值。<br>
 * {@link ReflectionTestUtils#setField(Object, String, Object)} 的缺点：<br>
 * 1.必须知道字段名<br>
 * 只能根据类型的方式，来注入<br>
 * 被注入的字段，只能是类类型<br>
 */
public class DITestUtil {

    /**
     * The constructor is public too, so other instances can exist, each with its own ignored set.
     */
    private static DITestUtil instance = new DITestUtil();

    private Set<Class<?>> ignoredClasses = new HashSet<>();

    public static DITestUtil getInstance() {
        return instance;
    }

    public DITestUtil() {
        // 不能将字段为String的变为其他值
        ignoredClasses.add(String.class);
    }

    /**
     * 注入<br>
     * target中的字段，跟objects中的值类型对应
     * 
     * @param target 目标
     * @param objects 要设值的值
     */
    public void inject(Object target, Object... objects) {
        for (Object o : objects) {
            _inject(target, o);
        }
    }

    private void _inject(Object target, Object o) {
        Field[] declaredFields = target.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            // Assignability, not equality, decides the match: an ArrayList fills both a List field
            // and a Collection field.
            if (!field.getType().isAssignableFrom(o.getClass())) {
                continue;
            }
            if (isIgnore(field)) {
                continue;
            }
            ReflectionUtils.makeAccessible(field);
            try {
                // A failure is printed and the loop moves on to the next field.
                field.set(target, o);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A field whose declared type is in ignoredClasses is left alone even when the object fits it.
     */
    private Boolean isIgnore(Field field) {
        // 是否原子类型
        if (field.getType().isPrimitive()) {
            return true;
        }
        // 是否基本类型的包装类
        if (Primitives.isWrapperType(field.getType())) {
            return true;
        }
        // 不能是要忽略的类
        if (ignoredClasses.contains(field.getType())) {
            return true;
        }
        return false;
    }
}
