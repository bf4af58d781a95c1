/*
 * Unit tests of HException and of the return-code types. They cover how the builder fills #{...}
 * placeholders of a description from attributes, and which of the cause's message, the formatted
 * description and the enum description getDesc prefers. They also cover how cast keeps or wraps a
 * throwable, how toString0 and getCauseString describe a cause chain against a package prefix, how
 * ThrowableUtil.getOrignal ends on cause cycles, and how DefaultReturnCode copies and
 * HReturnUtil.eq compare.
 */
package com.belrevex.fastaccess.common.returnvalue;

import static org.junit.Assert.*;

import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.belrevex.fastaccess.common.returnvalue.exception.enums.HExceptionEnum;
import com.belrevex.fastaccess.common.returnvalue.exception.utils.ThrowableUtil;

import org.junit.Test;

public class HExceptionTest {

    @Test
    public void builderFillsPlaceholdersFromAttributes() {
        // The message is the enum description with #{name} replaced by "uid"; exceptions built
        // from the enum get the group "hexception".
        HException e = HException.HExceptionBuilder.newBuilder(HExceptionEnum.PARAMETER_CANNOT_BE_EMPTY)
                .addAttribute("name", "uid").build();
        assertEquals("参数[uid]不能为空", e.getMessage());
        assertEquals("PARAMETER_CANNOT_BE_EMPTY", e.getCode());
        assertEquals("hexception", e.getGroup());
        // the description itself stays unfilled
        assertEquals("参数[#{name}]不能为空", e.getDesc());

        // An attribute set to null is printed as "no value" in the message.
        e.setAttribute("name", null);
        assertEquals("参数[no value]不能为空", e.getMessage());
        // A custom description replaces the enum's text but keeps its code; a placeholder with no
        // attribute, #{b} here, stays as written.
        HException custom = HException.HExceptionBuilder.newBuilder(HExceptionEnum.PARAMETER_NOT_FOUND, "#{a}/#{b}")
                .addAttribute("a", 1).build();
        assertEquals("1/#{b}", custom.getMessage());
        assertTrue(custom.isCustomDesc());
        assertEquals("PARAMETER_NOT_FOUND", custom.getCode());

        // An HException made with no arguments has no description, so getMessage stays null even
        // once attributes are set.
        HException noMessage = new HException();
        noMessage.setAttribute("name", "uid");
        assertNull(noMessage.getMessage());
    }

    @Test
    public void descPrefersCauseMessageThenFormatDescThenCode() {
        // getDesc takes the message of the innermost cause, "disk full", ahead of the formatted
        // description. Wrapping a throwable gives the SYSTEM_EXCEPTION code and group, unless a
        // group is passed as in the "app" case below.
        HException wrapped = new HException(new RuntimeException(new IllegalStateException("disk full")));
        wrapped.setFormatDesc("formatted");
        assertEquals("disk full", wrapped.getDesc());
        assertEquals(HExceptionEnum.SYSTEM_EXCEPTION.getCode(), wrapped.getCode());
        assertEquals(HExceptionEnum.SYSTEM_EXCEPTION.getGroup(), wrapped.getGroup());
        assertEquals("app", new HException(new IllegalStateException(), "app").getGroup());

        // Without a cause the enum description is used until setFormatDesc is called; after that
        // the formatted text wins.
        HException plain = new HException(HExceptionEnum.SEND_SMS_SWITCH_OFF);
        assertEquals(HExceptionEnum.SEND_SMS_SWITCH_OFF.getDesc(), plain.getDesc());
        plain.setFormatDesc("formatted");
        assertEquals("formatted", plain.getDesc());
    }

    @Test
    public void castKeepsHExceptionAndWrapsOthers() {
        HException business = new HException(HExceptionEnum.SEND_SMS_AUTH_ERROR);
        business.setRequestId("r1");
        business.setAttribute("productId", 7);
        // An HException is returned as it is; an HException found as a cause is copied, with its
        // code, request id and attributes.
        assertSame(business, HException.cast(business));

        HException fromCause = HException.cast(new RuntimeException(business));
        assertEquals("SEND_SMS_AUTH_ERROR", fromCause.getCode());
        assertEquals("r1", fromCause.getRequestId());
        assertEquals(7, fromCause.getAttribute("productId"));

        // Any other throwable becomes SYSTEM_EXCEPTION, with the throwable's message as the
        // description.
        HException system = HException.cast(new ClassNotFoundException("x.Y"));
        assertEquals("SYSTEM_EXCEPTION", system.getCode());
        assertEquals("x.Y", system.getDesc());
    }

    @Test
    public void toString0NamesEachExceptionOfTheChain() {
        HException e = new HException(new IllegalArgumentException("bad"));
        // The prefix selects which stack frames are named; the test pins the exact labels of the
        // output text. getFirstStartWith gives "not found" when no frame starts with the prefix.
        String s = e.toString0("com.belrevex");
        assertTrue(s, s.startsWith(HException.class.getName() + ":"));
        assertTrue(s, s.contains("case by java.lang.IllegalArgumentException:bad"));
        assertTrue(s, s.contains("at com.belrevex.fastaccess.common.returnvalue.HExceptionTest.toString0"));

        String cause = e.getCauseString("com.belrevex");
        assertTrue(cause, cause.contains("exception class:    java.lang.IllegalArgumentException"));
        assertTrue(cause, cause.contains("cause by:           bad"));
        assertTrue(cause, cause.contains("first start with:   com.belrevex.fastaccess.common.returnvalue.HExceptionTest"));
        assertEquals("not found", e.getFirstStartWith("no.such"));
    }

    @Test
    public void getOrignalEndsOnCauseCycles() {
        Exception a = new Exception("a");
        Exception b = new Exception("b", a);
        // a was created without a cause, so initCause is allowed; a and b are now each other's
        // cause. The check only requires that getOrignal returns at all.
        a.initCause(b);
        assertNotNull(ThrowableUtil.getOrignal(a));
        Exception root = new Exception("root");
        // The root is reached through two wrapping exceptions.
        assertSame(root, ThrowableUtil.getOrignal(new Exception(new Exception(root))));
    }

    @Test
    public void copiedReturnCodeSharesIdsAndAttributes() {
        HException e = new HException(HExceptionEnum.SYSTEM_EXCEPTION);
        e.setExceptionId("ex1");
        // The copy sees an attribute set on e after it was made, so the attribute map is shared
        // rather than copied.
        DefaultReturnCode copy = new DefaultReturnCode(e);
        e.setAttribute("k", "v");
        assertEquals("v", copy.getAttribute("k"));
        assertEquals("ex1", copy.getExceptionId());
        assertTrue(HReturnUtil.eq(copy, new DefaultReturnCode("other", "SYSTEM_EXCEPTION", "d")));
        assertFalse(HReturnUtil.eq(copy, new DefaultReturnCode()));
    }

    @Test
    public void creatSuccessfulCarriesValue() {
        ReturnValue<String> value = HReturnUtil.creatSuccessful("v");
        assertEquals("v", value.getValue());
        assertEquals(ReturnCode.SUCCESS, value.getCode());
        // The form of creatSuccessful without arguments carries the shared VoidValue.instance.
        assertSame(VoidValue.instance, HReturnUtil.creatSuccessful().getValue());
        assertTrue(HReturnUtil.eq(value, new DefaultReturnCode()));
        value.setAttribute("k", 1);
        assertEquals(1, new DefaultReturnCode(value).getAttribute("k"));
    }
}
