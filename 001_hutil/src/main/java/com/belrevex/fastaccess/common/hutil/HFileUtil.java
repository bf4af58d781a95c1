/*
 * Loads text from a path, looking it up first on the classpath and then on the file system. The
 * result is either a list of lines or one joined string. Both path-based methods share that lookup
 * order and hand the stream to readLines(InputStream), which reads it fully and closes it.
 */
package com.belrevex.fastaccess.common.hutil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class HFileUtil {
	
	@SuppressWarnings("resource")
	public static String readAll(String file){
		try {
			// The classpath is tried first, so a classpath resource wins over a file of the same
			// path.
			Resource resource = new ClassPathResource(file);
			if(!resource.exists()){
				resource = new FileSystemResource(file);
			}
			if(!resource.exists()){
				throw new FileNotFoundException(file + " not found");
			}
			List<String> lines = readLines(resource.getInputStream());
			StringBuilder sb = new StringBuilder();
			for(String s : lines){
				// Lines are joined with no separator, so a file holding "a" and "b" on two lines
				// yields "ab".
				sb.append(s);
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including the not-found case above, surfaces as a RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("resource")
	public static List<String> readLines(String file){
		Resource resource = new ClassPathResource(file);
		if(!resource.exists()){
			resource = new FileSystemResource(file);
		}
		if(!resource.exists()){
			throw new RuntimeException(new FileNotFoundException(file + " not found"));
		}
		try {
			return readLines(resource.getInputStream());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static List<String> readLines(InputStream is) {
		List<String> lines = new ArrayList<String>();
		// No charset is given, so bytes are decoded with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// Closing the reader also closes the underlying stream; a failed close is only
				// printed, and the lines read so far are still returned.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return lines;
	}
}
