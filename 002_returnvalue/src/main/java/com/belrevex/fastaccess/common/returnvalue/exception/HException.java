/*
 * Unchecked exception that carries a return code. An inner DefaultReturnCode holds group, code,
 * description, the request and exception ids and the attribute map, and the Track, ReturnCode and
 * ReturnCodeContext methods delegate to it. Instances come from the constructors, from
 * HExceptionBuilder, or from cast, which passes an HException through unchanged and wraps any
 * other throwable. When the cause found by ThrowableUtil.getOrignal is itself an HException,
 * wrapping reuses its return code; otherwise the system-exception code is recorded under the
 * caller's group. getMessage fills #{key} placeholders from the attributes, and the toString0 and
 * getCauseString methods format stack frames filtered by a prefix.
 */
package com.belrevex.fastaccess.common.returnvalue.exception;

import com.google.common.base.Strings;
import com.belrevex.fastaccess.common.returnvalue.DefaultReturnCode;
import com.belrevex.fastaccess.common.returnvalue.ReturnCode;
import com.belrevex.fastaccess.common.returnvalue.ReturnCodeContext;
import com.belrevex.fastaccess.common.returnvalue.Track;
import com.belrevex.fastaccess.common.returnvalue.exception.enums.HExceptionEnum;
import com.belrevex.fastaccess.common.returnvalue.exception.utils.ThrowableUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HException extends RuntimeException implements Track, ReturnCode, ReturnCodeContext {

    private static final String   _4_WHITE_SPACE   = "    ";
    private static final long    serialVersionUID = 2247709719218893755L;
    public static final String   HEXCEPTION_ID_KEY = "HEXCEPTION_ID_KEY";

    private DefaultReturnCode    returnCode;
    /**
     * Set to true by the builder's custom-description path or by setCustomDesc; no method in this
     * class reads it except isCustomDesc.
     */
    private boolean              customDesc        = false;
    private String               formatDesc;

    public HException() {
        // Nothing is passed to super, so getMessage returns null here even though the stored
        // description is the system-exception one.
        this.returnCode = new DefaultReturnCode(HExceptionEnum.SYSTEM_EXCEPTION.getGroup(),
            HExceptionEnum.SYSTEM_EXCEPTION.getCode(), HExceptionEnum.SYSTEM_EXCEPTION.getDesc());
    }

    public HException(Throwable throwable) {
        // Passing a null group makes a cause that is not an HException fall back to the
        // system-exception group.
        this(throwable, null);
    }

    public HException(String group, String code, String desc) {
        this(new DefaultReturnCode(group, code, desc));
    }

    public HException(ReturnCode returnCode) {
        // The description becomes the RuntimeException message, which getMessage later expands
        // with the attributes.
        super(returnCode.getDesc());
        this.returnCode = new DefaultReturnCode(returnCode);
    }

    public HException(Throwable orignal, String group) {
        // Throwable(Throwable) stores the result of getOrignal as the cause and, when that result
        // is non-null, sets the message to its toString.
        super(ThrowableUtil.getOrignal(orignal));
        if (this.getCause() instanceof HException) {
            HException heException = (HException) getCause();
            // Takes over the inner HException's code, ids and attribute map, ignoring the group
            // argument.
            returnCode = new DefaultReturnCode(heException);
        } else {
            // Null and empty are treated alike, so HException(Throwable) always lands here for a
            // non-HException cause.
            if (Strings.isNullOrEmpty(group)) {
                group = HExceptionEnum.SYSTEM_EXCEPTION.getGroup();
            }
            returnCode = new DefaultReturnCode(group, HExceptionEnum.SYSTEM_EXCEPTION.getCode(),
                ThrowableUtil.getOrignal(orignal).getMessage());
        }

    }

    public String getGroup() {
        return this.returnCode.getGroup();
    }

    public String getCode() {
        return this.returnCode.getCode();
    }

    public String getDesc() {
        // Precedence: a non-empty message of the throwable from ThrowableUtil.getOrignal(this),
        // unless that throwable is an HException; then a non-empty formatDesc; then the stored
        // description.
        Throwable orignal = ThrowableUtil.getOrignal(this);
        if (orignal != null && !(orignal instanceof HException)
            && !Strings.isNullOrEmpty(orignal.getMessage())){
            return orignal.getMessage();
        }

        if (!Strings.isNullOrEmpty(this.formatDesc)){
            return this.formatDesc;
        }
        return this.returnCode.getDesc();
    }

    public void setFormatDesc(String formatDesc) {
        // Only getDesc reads this. getMessage still expands the constructor message.
        this.formatDesc = formatDesc;
    }

    public void setRequestId(String requestId) {
        this.returnCode.setRequestId(requestId);
    }

    public void setExceptionId(String exceptionId) {
        this.returnCode.setExceptionId(exceptionId);
    }

    public String getRequestId() {
        return this.returnCode.getRequestId();
    }

    public String getExceptionId() {
        return this.returnCode.getExceptionId();
    }

    public String toString0(String prefix) {
        StringBuilder sb = new StringBuilder();
        // Walks this exception and then each cause. For each throwable it writes a class:message
        // header (causes prefixed "case by ") and selected frames, ending every line with CRLF.
        Throwable current = this;
        boolean isFirst = true;
        do {
            if (!isFirst) {
                sb.append("case by ");
            }
            sb.append(current.getClass().getName()).append(":").append(current.getMessage()).append("\r\n");
            StackTraceElement[] stackTraces = current.getStackTrace();
            for (int i = 0; i < stackTraces.length; i++) {
                // Frame 0, where the throwable was created, is always written. Other frames are
                // written only when their class name starts with prefix, so an empty prefix writes
                // all frames.
                if (i == 0 || stackTraces[i].getClassName().startsWith(prefix)){
                    sb.append(_4_WHITE_SPACE).append("at ").append(stackTraces[i].toString()).append("\r\n");
                }
            }

            isFirst = false;
        } while ((current = current.getCause()) != null);
        return sb.toString();
    }

    public String toString0() {
        return toString0("");
    }

    public String getCauseString(String prefix) {
        // Produces a seven-line summary of the throwable from getOrignal. It includes its message,
        // or its class name when the message is empty, and frame 0 as "stack bottom". It also
        // includes the last element as "stack top" and both prefix searches.
        Throwable orignal = ThrowableUtil.getOrignal(this);
        StackTraceElement[] stackTrace = orignal.getStackTrace();
        // The early return guards the stackTrace[0] and last-index reads below.
        if (stackTrace == null || stackTrace.length == 0){
            return "stack is empty";
        }
        StringBuilder sb = new StringBuilder();
        String msg = Strings.isNullOrEmpty(orignal.getMessage()) ? orignal.getClass().getName() : orignal.getMessage();
        sb.append("prefix:             ").append(prefix).append("\n");
        sb.append("exception class:    ").append(orignal.getClass().getName()).append("\n");
        sb.append("cause by:           ").append(msg).append("\n");
        sb.append("stack bottom:       ").append(stackTrace[0].toString()).append("\n");
        sb.append("last  start with:   ").append(getLastStartWith(prefix)).append("\n");
        sb.append("first start with:   ").append(getFirstStartWith(prefix)).append("\n");
        sb.append("stack top:          ").append(stackTrace[stackTrace.length - 1].toString()).append("\n");

        return sb.toString();
    }

    public String getFirstStartWith(String prefix) {
        Throwable orignal = ThrowableUtil.getOrignal(this);
        StackTraceElement[] stackTraces = orignal.getStackTrace();
        // Scans from the last index down, so it returns the outermost frame whose toString text
        // starts with prefix. Unlike getLastStartWith it applies no exclusions.
        for (int i = stackTraces.length - 1; i >= 0; i--) {
            String stackTraceStr = stackTraces[i].toString();
            if (stackTraceStr.startsWith(prefix)){
                return stackTraceStr;
            }
        }
        return "not found";
    }

    public String getLastStartWith(String prefix) {
        Throwable orignal = ThrowableUtil.getOrignal(this);
        StackTraceElement[] stackTraces = orignal.getStackTrace();
        // Scans from index 0, so it returns the matching frame nearest where the throwable was
        // created, skipping frames listed in excludeStatcks. Both searches return the literal "not
        // found" when nothing matches.
        for (int i = 0; i < stackTraces.length; i++) {
            String stackTraceStr = stackTraces[i].toString();
            if (stackTraceStr.startsWith(prefix) && !isInExcludeStacks(stackTraceStr)){
                return stackTraceStr;
            }
        }
        return "not found";
    }

    private boolean isInExcludeStacks(String stackTraceStr) {
        for (String excludeStack : excludeStatcks) {
            if (stackTraceStr.startsWith(excludeStack)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAttribute(String key, Object value) {
        // The value goes into the inner return code's map, so getMessage uses it and any object
        // sharing that map sees it.
        this.returnCode.context().put(key, value);
    }

    @Override
    public Object getAttribute(String key) {
        return this.returnCode.context().get(key);
    }

    public Map<String, Object> context() {
        return this.returnCode.context();
    }

    public boolean isCustomDesc() {
        return customDesc;
    }

    public void setCustomDesc(boolean customDesc) {
        this.customDesc = customDesc;
    }

    /**
     * Each entry is a frame-text prefix of class name, dot and method name, so a frame like
     * "...HExceptionBuilder.newBuilder(HException.java:420)" matches. isInExcludeStacks is the
     * only reader.
     */
    private Set<String> excludeStatcks = new HashSet<String>() {
        {
            this.add("com.belrevex.fastaccess.common.returnvalue.exception.HException$HExceptionBuilder.<init>");
            this.add("com.belrevex.fastaccess.common.returnvalue.exception.HException$HExceptionBuilder.newBuilder");
            this.add("com.belrevex.fastaccess.common.hutil.dubbo.filter.BusinessFilter.invoke");
        }
    };

    /**
     * Fills #{key} in the constructor message from the attributes. For example, "order #{id}
     * missing" with id=42 gives "order 42 missing". Null values print as "no value", and
     * placeholders without a matching key stay as written. Without a message, null is returned.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message == null) {
            return null;
        }
        // HashMap order is unspecified. With a="#{b}", the result contains b's value only if key a
        // is replaced before key b.
        for (Map.Entry<String, Object> entry : this.returnCode.context().entrySet()) {
            String key = entry.getKey();
            String value = toString(entry.getValue());
            // literal replacement of #{key} placeholders
            message = message.replace("#{" + key + "}", value);
        }
        return message;
    }

    private String toString(Object value) {
        if (value == null) {
            return "no value";
        }
        return value.toString();
    }

    /**
     * Each builder wraps one HException created in its private constructor. setReturnCode and
     * addAttribute change that instance in place, and build returns that same object on every
     * call.
     */
    public static class HExceptionBuilder {
        private HException hException;

        private HExceptionBuilder() {
            this.hException = new HException();
        }

        private HExceptionBuilder(Throwable throwable) {
            this.hException = new HException(throwable);
        }

        private HExceptionBuilder(ReturnCode returnCode, String customDesc) {
            // The custom text becomes both the description and the exception message, so its
            // #{key} placeholders are filled by later addAttribute calls. Only group and code are
            // taken from returnCode, not its ids or attributes.
            this.hException = new HException(returnCode.getGroup(), returnCode.getCode(), customDesc);
            hException.customDesc = true;
        }

        private HExceptionBuilder(ReturnCode returnCode) {
            this.hException = new HException(returnCode);
        }

        public static HExceptionBuilder newBuilder(ReturnCode returnCode, String customDesc) {
            return new HExceptionBuilder(returnCode, customDesc);
        }

        public static HExceptionBuilder newBuilder(ReturnCode returnCode) {
            return new HExceptionBuilder(returnCode);
        }

        public static HExceptionBuilder newBuilder(Throwable throwable) {
            return new HExceptionBuilder(throwable);
        }

        public HExceptionBuilder setReturnCode(ReturnCode returnCode) {
            // Replaces the whole inner return code, so attributes added earlier are lost unless
            // the new code supplies the same map. The exception message fixed at construction does
            // not change.
            this.hException.returnCode = new DefaultReturnCode(returnCode);
            return this;
        }

        public HExceptionBuilder addAttribute(String key, Object value) {
            // Writes to the current inner return code's map, so call this after setReturnCode to
            // keep the value.
            this.hException.context().put(key, value);
            return this;
        }

        public HException build() {
            return this.hException;
        }

        public HException throwException() {
            // Never returns normally. HException is unchecked, so callers need no throws clause.
            throw this.hException;
        }
    }

    public static HException cast(Throwable throwable) {
        // A null argument fails this test and is wrapped like any other throwable, with the
        // system-exception code and group.
        if (throwable instanceof HException) {
            return (HException) throwable;
        } else {
            return new HException(throwable);
        }
    }
}
