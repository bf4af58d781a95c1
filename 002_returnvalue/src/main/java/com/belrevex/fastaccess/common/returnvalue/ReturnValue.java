package com.belrevex.fastaccess.common.returnvalue;

/**
 * Success result carrying a value; the request id comes from DefaultReturnCode.
 */
public class ReturnValue<T> extends DefaultReturnCode {
    private static final long serialVersionUID = -3016429162361837581L;
    private T                 value;

    public ReturnValue(T value) {
        super();
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
