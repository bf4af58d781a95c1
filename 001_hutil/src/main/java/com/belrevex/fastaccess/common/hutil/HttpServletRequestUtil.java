/*
 * Turns servlet request input into string maps and query strings, and back again. Parameters come
 * either from the container's parameter map, taking the first value per key, or from the raw body.
 * For the body, getQueryString reads it whole and transferPostString splits it on & and = with
 * UTF-8 URL decoding. transferRequest picks between these two sources by HTTP method, and
 * transferXmlRequest parses the body as XML instead. Each body-reading method consumes the
 * request's input stream.
 */
package com.belrevex.fastaccess.common.hutil;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * requestUtil
 * 
 *
 */
public class HttpServletRequestUtil {
	/**
	 * 获取签名的args参数字符串
	 * key=value&key=value
	 * @param request
	 * @return
	 */
	public static String toQueryString(HttpServletRequest request) {
		// Only the first value of each parameter is used, and neither keys nor values are
		// URL-encoded, so the string carries the raw parameter values.
		Map<String, String[]> params = request.getParameterMap();

		// 按key的ASCII代码排序
		params = new TreeMap<String, String[]>(params);
		List<String> sList = new ArrayList<String>();
		// With parameters b=2, a=1 and a second a=3, the result is a=1&b=2.
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			sList.add(entry.getKey() + "=" + entry.getValue()[0]);
		}

		return Joiner.on("&").join(sList);
	}
	
	
	/**
	 * 
	 * @param params 以&分割的key=value参数
	 * @return
	 */
	public static Map<String, String> transferStrToMap(String params){
		// Pairs are split on & and then on =. A pair without = maps to an empty value, and so does
		// one with only trailing = because split drops trailing empty strings: "flag" and "flag="
		// both give flag -> "".
		String[] split = params.split("&");
		// A TreeMap keeps the keys sorted, so passing the result to toQueryString(Map) yields
		// pairs in key order.
		Map<String, String> paramMap = new TreeMap<String, String>();
		for (String s : split) {
			String[] keyAndValue = s.split("=");
			if(keyAndValue.length == 1){
				paramMap.put(keyAndValue[0].trim(), "");
			}else{
				StringBuilder equalSign = new StringBuilder("");
				String temp = s;
				// Trailing = signs are cut off and appended back to the value so that padding
				// survives the split: "sign=YWJj==" gives sign -> "YWJj==".
				while(temp.endsWith("=")){
					temp =  temp.substring(0, temp.length() - 1);
					equalSign.append("=");
				}
				keyAndValue = temp.split("=");
				paramMap.put(keyAndValue[0].trim(), keyAndValue[1].trim() + equalSign.toString());
			}
		}
		return paramMap;
	}
	
	public static String toQueryString(Map<String, String> params) {
		List<String> sList = new ArrayList<String>();
		// Pairs follow the map's own iteration order; a null map gives an empty string.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sList.add(entry.getKey() + "=" + entry.getValue());
			}

			return Joiner.on("&").join(sList);
		} else {
			return "";
		}

	}
	
	public static String getIp(HttpServletRequest request) {
		// X-Real-IP, when present and non-empty, takes precedence over the socket peer address.
		String ip = request.getHeader("X-Real-IP");
		if(Strings.isNullOrEmpty(ip)) {
			ip = request.getRemoteAddr();
		}
		return ip;
	}
	public static Map<String, String> transferPostString(
			HttpServletRequest request, String channelName) throws IOException {
		String queryString = getQueryString(request, channelName);
		Map<String, String> params = new HashMap<String, String>();
		if (!Strings.isNullOrEmpty(queryString)) {

			// Keys and values are URL-decoded as UTF-8 only after splitting, so an encoded & or =
			// inside them does not break a pair. A pair without = gets an empty value, and a
			// repeated key keeps its last value.
			String[] keyValueStrings = queryString.split("&");
			for (String keyValueString : keyValueStrings) {
				String[] temp = keyValueString.split("=");
				
				params.put(URLDecoder.decode(temp[0], "UTF-8"),
						temp.length > 1 ? URLDecoder.decode(temp[1], "UTF-8") : "");
			}
		}
		return params;
	}

	public static String getQueryString(HttpServletRequest request, String channelName) throws IOException {
		ServletInputStream in = request.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line = null;
		StringBuilder tranData = new StringBuilder();
		// Lines are joined without separators, so a multi-line body becomes one string.
		while ((line = reader.readLine()) != null) {
			tranData.append(line);
		}
		return tranData.toString();
	}
	

	/**
	 * 参数列表转化成map，每个key取第一个值
	 * @param args
	 * @return
	 */
	public static Map<String, String> transfer(Map<String, Object> args) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : args.entrySet()) {
			// Each value must be a String[]; only its first element is kept.
			params.put(entry.getKey(), ((String[]) entry.getValue())[0]);
		}
		return params;
	}
	

	/**
	 * request参数转化成map
	 * 
	 * @param request
	 * @return
	 */
	public static Map<String, String> transfer(HttpServletRequest request) {		
		return transfer(request.getParameterMap());
	}
	
	public static Map<String, String> transferRequest(HttpServletRequest request, String channelName) {
		// GET takes parameters from the container's parameter map, and every other method reads
		// the body as &-separated pairs. If reading the body throws IOException, params stays null
		// and null is returned.
		String method = request.getMethod().toUpperCase();
		Map<String, String> params = null;
		if (method.equals("GET")) {
			params = HttpServletRequestUtil
					.transfer(request);
		} else {
			try {

				params = HttpServletRequestUtil
						.transferPostString(request, channelName);
			} catch (IOException e) {
				
			}

		}
		return params;
	}
	
	public static Element transferXmlRequest(HttpServletRequest request,
                                             String channelName) {
		Document doc = null;
		try {
			ServletInputStream inStream = request.getInputStream();
			SAXReader reader = new SAXReader();
			// DOCTYPE declarations are rejected, so a document carrying one fails to parse and
			// yields null.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(inStream);
		} catch (Exception e) {
			return null;
		}
		return doc.getRootElement();
	}
	
	/**
	 * 按行读取Post参数（url编码的），每行以符号（=）分割为key和value
	 */
	public static Map<String, String> transferPostStringWithoutSymbol(
			HttpServletRequest request, String channelName) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		ServletInputStream in = request.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line = null;
		while ((line = reader.readLine()) != null) {
			String[] temp = line.split("=");
			// Only lines that split into exactly two parts are kept; "a=b=c" and "a=" are both
			// skipped.
			if(temp.length == 2) {
				params.put(URLDecoder.decode(temp[0], "UTF-8"),
						URLDecoder.decode(temp[1], "UTF-8"));
			}
		}
		
		return params;
	}
}
