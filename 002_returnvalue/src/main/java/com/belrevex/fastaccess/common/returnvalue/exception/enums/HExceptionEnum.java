/*
 * Defines the fixed return codes of the "hexception" group. Each constant carries a message
 * template and the Throwable type to raise for it. Constants built with the one-argument
 * constructor default to HException. The code string is the constant's own name.
 */
package com.belrevex.fastaccess.common.returnvalue.exception.enums;

import com.belrevex.fastaccess.common.returnvalue.ReturnCode;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

/**
 * 系统异常
 */

public enum HExceptionEnum implements ReturnCode {
    SYSTEM_EXCEPTION("系统异常"),

    // 异常类型注册冲突
    THROWABLE_ALREADY_EXISTS("当前异常已存在，无法注册"),

    // 返回码注册冲突
    RETURNCODE_ALREADY_EXISTS("当前返回码已存在，无法注册"),

    // 找不到类
    CLASS_NOT_FOUND("找不到class:", ClassNotFoundException.class),

    // 参数为空
    PARAMETER_CANNOT_BE_EMPTY("参数[#{name}]不能为空"),
    // 参数找不到
    PARAMETER_NOT_FOUND("参数[#{name}]找不到"),


    // 短信服务开关关闭
    SEND_SMS_SWITCH_OFF("该产品[#{productId}]短信服务关闭"),

    // 短信服务认证失败
    SEND_SMS_AUTH_ERROR("该产品[#{productId}]短信服务口令认证失败"),

    // 参数和模板对不上
    SEND_SMS_PARAMS_NOT_NATCH("该产品[#{productId}]传送参数与模板短信不匹配"),

    ;

    // 各个服务分组
    private String group = "hexception";
    // 描述
    private String desc;
    // 指定异常类型
    private Class<? extends Throwable> throwClass;

    HExceptionEnum(String desc) {
        this(desc, HException.class);
    }


    HExceptionEnum(String desc, Class<? extends Throwable> clazz) {
        this.desc = desc;
        this.throwClass = clazz;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public String getCode() {
        // An enum's toString() returns its constant name, such as "SYSTEM_EXCEPTION", unless it is
        // overridden.
        return toString();
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public Class<? extends Throwable> getThrowClass() {
        return throwClass;
    }
}
