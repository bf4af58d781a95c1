/*
 * Sends a text command over a telnet connection and returns the first chunk of the reply. The
 * static telnet helper connects, then a worker thread writes the command and polls readString
 * every 10 ms until it gets non-empty text. Meanwhile the caller waits up to the timeout and
 * always closes the connection. Instances can also be driven directly: connect must come before
 * any read or write because it creates the streams, and setCharset only affects streams created by
 * a later connect.
 */
package com.belrevex.fastaccess.common.hutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.net.telnet.TelnetClient;

public class Telnet {
	String charset =null;
	byte [] buff =new byte[2048];
	BufferedReader telnetReader =null; 
	BufferedWriter telnetWriter =null;
	InputStream  telnetIn =null;
	OutputStream telnetOut =null;
	
	/**
	 * Queries the host and port given by the ip and port system properties, falling back to
	 * built-in defaults, with the status command.
	 */
	public static void main(String[] args) throws Throwable {
		String  ret1 =telnet(System.getProperty("ip", "192.168.1.143"), Integer.getInteger("port", 20880), "status");
		System.err.println("ret1:"+ret1) ;
	}
	
	public static String telnet(String ip,int port ,String cmd){
		return  telnet( ip,port ,cmd,3);
	}
	/**
	 * Returns whatever the worker has appended by the time the join ends, so a timeout or
	 * connection error yields an empty string rather than an exception.
	 */
	public static String telnet(final String ip,final int port ,final String cmd,int time_out_seconds){
		final  Telnet telnet = new Telnet();
		StringBuffer out = new StringBuffer();
		try {
			telnet.connect(ip, port);
			Thread reader = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						telnet.writeText(cmd);
						String  str ="";
						while(true){
							str =telnet.readString();
							if(str.length() >0 ){
								out.append(str);
								break;
							}
							Thread.sleep(10);
						}
					} catch (Exception e) {
						 System.err.println("telnet "+ip+":"+port+" -->exception:"+e.getMessage());
					}
				}}  );
			reader.start();
			// join waits at most time_out_seconds; the worker thread may still be running when
			// this method returns.
			reader.join( time_out_seconds*1000 );
		} catch (Exception e) {
			 System.err.println("telnet "+ip+":"+port+" -->exception:"+e.getMessage());
		}finally{
			 telnet.close();
		}
		return out.toString();
	}
	
	private TelnetClient telnetClient;
	
	public Telnet(){
		telnetClient = new TelnetClient();
		// 不用读线程：否则readString可能只读到回复的第一个字节
		telnetClient.setReaderThread(false);
	}
	/**
	 * 连接
	 * @param ip
	 * @throws IOException 
	 * @throws UnsupportedEncodingException 
	 */
	public void connect(String ip,int port) throws UnsupportedEncodingException, IOException{
		telnetClient.connect(ip,port);
		setIOStream();
	}
	public void connect(String ip) throws UnsupportedEncodingException, IOException{
		telnetClient.connect(ip);
		setIOStream();
	}
	
	
	void  setIOStream() throws UnsupportedEncodingException {
		telnetIn =telnetClient.getInputStream();
		telnetOut =telnetClient.getOutputStream();
		
		if(null == charset){
			this.telnetReader = new  BufferedReader(new InputStreamReader(telnetIn));
			this.telnetWriter = new BufferedWriter(new OutputStreamWriter(telnetOut));
		}else{
			this.telnetReader = new  BufferedReader(new InputStreamReader(telnetIn,charset));
			this.telnetWriter = new BufferedWriter(new OutputStreamWriter(telnetOut,charset));
		}
		
	}
	public int readBytes(byte[] buff,int offset,int len) throws IOException{
		return telnetIn.read(buff,offset,len);
	}
	
	public String readString() throws IOException{
		// Bytes are decoded with the platform default charset, not the charset field, and then
		// trimmed. A read of 0 bytes gives an empty string, and end of stream throws EOFException.
		int readLen =readBytes(buff,0,buff.length) ;
		if(0 <readLen){
			return new String(buff,0,readLen).trim(); 
		}
		if(readLen < 0){
			throw new EOFException("end of stream");
		}
		return "";
	}
	
	public String readLine() throws IOException{
		String read = this.telnetReader.readLine();
		return  (null == read ) ?"":read.trim();
	}
	
	public void writeBytes(byte[] buff,int offset,int len) throws IOException{
		this.telnetOut.write(buff,offset,len);
	}
	public void writeText(String text) throws IOException{
		this.telnetWriter.write(text);
		// Each command is terminated with CR (13) and LF (10) and flushed so that it is sent at
		// once.
		this.telnetWriter.write(13);
		this.telnetWriter.write(10);
		this.telnetWriter.flush();
	}
	
	
	/**
	 * Returns only what a single read delivers, at most the buffer size.
	 */
	public String exec(String cmd) throws IOException{
		this.writeText(cmd);
		return readString();
	}
	
	/**
	 * Each close step has its own try, so a failure in one still lets the others run. Null streams
	 * are skipped and all exceptions are ignored.
	 */
	public void close(){
		try{
			if(null != this.telnetIn ){
				this.telnetIn.close();
			}
			
		}catch(Exception e){}
		try{
			if(null != this.telnetOut ){
				this.telnetOut.close();
			}
		}catch(Exception e){}
		try{
			if(null != this.telnetClient){
				this.telnetClient.disconnect();
			}
		}catch(Exception e){}
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	/**
	 * Replaces the buffer used by readString, which caps how many bytes one read returns (2048 by
	 * default).
	 */
	public void setBufferSize(int size) {
		buff =new byte[size] ;
	}
}
