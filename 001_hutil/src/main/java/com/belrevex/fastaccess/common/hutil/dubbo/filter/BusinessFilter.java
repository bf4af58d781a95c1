/*
 * Wraps each Dubbo call to log it and normalize its outcome. It reads the application URL
 * parameter and the REQUEST_ID attachment, logs the interface, method and arguments, then invokes.
 * A successful ReturnValue gets the request id stamped on it. An exception whose original cause is
 * an HException passes through untouched. Any other exception is logged as an error under a new
 * exception id and replaced by a fresh HException that carries the request and exception ids.
 */
package com.belrevex.fastaccess.common.hutil.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.belrevex.fastaccess.common.log.Log;
import com.belrevex.fastaccess.common.returnvalue.DefaultIdGenerator;
import com.belrevex.fastaccess.common.returnvalue.IdGenerator;
import com.belrevex.fastaccess.common.returnvalue.ReturnValue;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;
import com.belrevex.fastaccess.common.returnvalue.exception.utils.ThrowableUtil;

import java.util.Arrays;

public class BusinessFilter implements Filter {

    private IdGenerator idGenerator = new DefaultIdGenerator();

    /*
     * 1.返回normal:返回正常业务信息
     * 2.不正常时，需要log.error并返回HException
     * 3.requestid要放在error信息中
     */
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String application = invoker.getUrl().getParameter("application");
        // This is null when the caller sent no REQUEST_ID attachment; the null is logged and
        // passed to setRequestId as is.
        String requestId = RpcContext.getContext().getAttachment("REQUEST_ID");
        Log.info(String.format(" request_id:%s,interface:%s method:%s,paramters:%s", requestId,
                invoker.getInterface().getSimpleName(), invocation.getMethodName(), Arrays.toString(invocation.getArguments())));
        Result result = invoker.invoke(invocation);
        Throwable exception = result.getException();
        if (exception == null) {
            Object value = result.getValue();
            if (value instanceof ReturnValue<?>) {
                ReturnValue<?> returnValue = (ReturnValue<?>) value;
                returnValue.setRequestId(requestId);
            }
            return result;
        }
        Throwable orignal = ThrowableUtil.getOrignal(exception);
        // An HException result is returned as it is, with no error log and no exception id.
        if (orignal instanceof HException) {
            return result;
        }
        // For application "order" and generated id "x1" this gives "order_x1"; a missing
        // application parameter concatenates as "null_x1".
        String exceptionId = application + "_" + idGenerator.generate();
        Log.error("system_excetion,exception_id:" + exceptionId, orignal);
        // 系统错误
        HException hException = new HException(orignal, application);
        hException.setRequestId(requestId);
        hException.setExceptionId(exceptionId);
        // The fresh RpcResult replaces the invoker's result, so the caller receives only the
        // wrapped HException.
        RpcResult rpcResult = new RpcResult();
        rpcResult.setException(hException);
        return rpcResult;
    }
}
