/*
 * Holds one outcome as group, code and description strings, plus a request id, an exception id and
 * a mutable string-keyed attribute map, and can be serialized. Each constructor leaves context
 * pointing at a map: a new HashMap, or the map the copy constructor takes from its source. The
 * copy constructor copies the three strings, takes the ids when the source implements Track, and
 * takes the map when the source implements ReturnCodeContext.
 */
package com.belrevex.fastaccess.common.returnvalue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultReturnCode implements Track, ReturnCode, ReturnCodeContext, Serializable {
    private static final long serialVersionUID = 4271872452641245930L;
    protected String          group;
    protected String          code;
    protected String          desc;
    protected String          requestId;
    protected String          exceptionId;
    /**
     * Holds whatever map the constructor stored; null only if a ReturnCodeContext source returned
     * null from context().
     */
    protected Map<String, Object> context;

    /**
     * Success result: group, code and description are all ReturnCode.SUCCESS.
     */
    public DefaultReturnCode() {
        this.code = ReturnCode.SUCCESS;
        this.desc = ReturnCode.SUCCESS;
        this.group = ReturnCode.SUCCESS;
        this.context = new HashMap<>();
    }

    public DefaultReturnCode(ReturnCode returnCode) {
        // Delegating first gives context a fresh HashMap, which the ReturnCodeContext branch below
        // replaces. A plain ReturnCode source keeps that empty map.
        this(returnCode.getGroup(), returnCode.getCode(), returnCode.getDesc());
        if (returnCode instanceof Track) {
            Track track = (Track) returnCode;
            this.requestId = track.getRequestId();
            this.exceptionId = track.getExceptionId();
        }
        if (returnCode instanceof ReturnCodeContext) {
            // The map object is stored, not copied. With a DefaultReturnCode or HException source,
            // both objects then read and write one attribute map.
            this.context = ((ReturnCodeContext) returnCode).context();
        }
    }

    public DefaultReturnCode(String group, String code, String desc) {
        super();
        this.group = group;
        this.code = code;
        this.desc = desc;
        this.context = new HashMap<>();
    }

    public String getGroup() {
        return group;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public void setAttribute(String key, Object value) {
        // Putting an existing key replaces its value, and HashMap also accepts null keys and
        // values.
        this.context.put(key, value);
    }

    @Override
    public Object getAttribute(String key) {
        return this.context.get(key);
    }

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public String getExceptionId() {
        return this.exceptionId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setExceptionId(String exceptionId) {
        this.exceptionId = exceptionId;
    }

    @Override
    public Map<String, Object> context() {
        return this.context;
    }
}
