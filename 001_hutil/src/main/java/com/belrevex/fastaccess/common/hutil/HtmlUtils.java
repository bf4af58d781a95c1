/*
 * Offers regex helpers that strip HTML tags from a string and collect every fragment matching a
 * pattern.
 */
package com.belrevex.fastaccess.common.hutil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	public static String discardTags(String html){
		// The non-greedy match removes one tag at a time, so "<b>x</b>" becomes "x".
		return html.replaceAll("</?.*?>", "");
	}
	
	public static String replace(String html,String ... tags){
		for(String tag : tags){
			// The tag acts as a regex prefix, so tag "b" also strips "<br>" and "<body>".
			html = html.replaceAll("</?" + tag +".*?>", "");
		}
		return html;
	}
	
	/**
	 * 匹配标签内内容
	 * @param tags
	 * @return
	 */
	public static List<String> match(List<String> tags,String s){
		String pattern = toPattern(tags);
		return match(pattern,s);
	}
	
	private static String toPattern(List<String> tags){
		return "<div.*?class=\"xu-study\".*?></div>";
	}
	
	public static List<String> match(String pattern,String str){
		// DOTALL lets .*? span line breaks, so a multi-line element still matches as one fragment.
		Pattern r = Pattern.compile(pattern,Pattern.DOTALL);
		Matcher m = r.matcher(str);
		List<String> list = new ArrayList<String>();
		while(m.find()){
			list.add(m.group());
		}
		return list;
	}
}
