/*
 * Buffers log records of one type in memory and writes them out in batches from a background
 * thread. Producers call add, which appends under the object's lock. The thread, started after
 * construction, wakes every 100 ms and calls store once the interval has elapsed or the buffer has
 * reached thresholdCount. store swaps the buffer out under the same lock, hands it to the
 * subclass's storeToDB in chunks, and puts unsaved records back on failure. Clearing isRunning
 * ends the loop after one final store.
 */
package com.belrevex.fastaccess.common.hutil;

import com.belrevex.fastaccess.common.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * 
 * 日志转储
 * 
 *
 * @param <T>
 */
public abstract class LogStorage<T> extends Thread {
	protected Integer thresholdInterval = 10; //单位：秒,默认10，即10秒检测一次数据量是否达到阀值
	protected Integer thresholdCount = 500;  //默认达到500，进行持久化存储
	protected Integer onceStorageCount = 1000; //一次存储多少条数据
	protected long nextExecuteTime = 0; //下一次执行时间，即下一次达到阀值的时间
	protected ArrayList<T> list = new ArrayList<T>();
	protected volatile boolean isRunning = true;//是否启动
	/**
	 * isSupport compares exact classes, so an instance of a subclass of the log type does not
	 * match.
	 */
	protected Class<?> currentLogClass = HReflectionUtil.getSuperClassGenricType(getClass(), 0); //获取Log类型，根据父类泛型参数得到
	
	@PostConstruct
	private void postConstruct(){
		this.start();
	}
	
	@PreDestroy //spring关闭时，标记isRunning=false，线程执行完run()方法，转储剩下的数据
	private void preDestroy(){
		isRunning = false;
	}
	
	public boolean isSupport(Object o){
		return o.getClass() == currentLogClass;
	}
	
	
	/**
	 * 一次存储多少条数据
	 * @return
	 */
	public Integer getOnceStorageCount() {
		return onceStorageCount;
	}
	/**
	 * 一次存储多少条数据
	 * @param onceStorageCount
	 */
	public void setOnceStorageCount(Integer onceStorageCount) {
		this.onceStorageCount = onceStorageCount;
	}
	
	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public synchronized void add(T t){
		list.add(t);
	}
	
	/**
	 * 获取阀值时间,单位：秒
	 * @return
	 */
	public Integer getThresholdInterval() {
		return thresholdInterval;
	}
	/**
	 * 设置阀值时间（多久进行一次容量检测）单位：秒
	 * @param thresholdInterval
	 */
	public void setThresholdInterval(Integer thresholdInterval) {
		this.thresholdInterval = thresholdInterval;
	}
	
	
	public Integer getThresholdCount() {
		return thresholdCount;
	}
	public void setThresholdCount(Integer thresholdCount) {
		this.thresholdCount = thresholdCount;
	}
	
	public void run(){
		
		setNextTime();
		
		while(isRunning){

			// Because nextExecuteTime only moves forward after a successful store, a failed store
			// is retried on the next 100 ms tick.
			if(HTimeUtil.currentTimeMillis() >= nextExecuteTime
					|| list.size() >= thresholdCount){ //下一次执行时间  达到  或者数量超过阀值
				store();
			}
			
			try {
				 Thread.sleep(100); //100毫秒 
			} catch (InterruptedException e) { 
				Log.error("LogStorage sleep throw an exception ", e);
				isRunning = false;
			}
		}
		
		log("start_Shutdown_LogStorage,class:" + currentLogClass);
		store(); //关闭Spring，最后再把日志数据再存储一次
		log("end_Shutdown_LogStorage ,class:" + currentLogClass);

	}
	
	/**
	 * 设置下一次执行时间 
	 */
	private void setNextTime(){
		nextExecuteTime = HTimeUtil.currentTimeMillis() + TimeUnit.SECONDS.toMillis(thresholdInterval); 
	}
	
	/**
	 * 存储list
	 */
	private void store(){
		ArrayList<T> clone = null;
		synchronized(this){
			// Copying and clearing under the lock lets add continue while the slower storeToDB
			// calls run outside it.
			clone = (ArrayList<T>)list.clone();
			list.clear();
		}
		
		int size = clone.size();
		int i = 0;
		try{
			// Records are written in chunks of onceStorageCount; with 2500 records and 1000 per
			// chunk, the calls cover 0-1000, 1000-2000 and 2000-2500.
			for(; i < size; i+=onceStorageCount){
				if(i + onceStorageCount < size){
					storeToDB(clone.subList(i, i + onceStorageCount));
				}else{
					storeToDB(clone.subList(i, size));
				}
			}
			setNextTime(); //执行成功后，才设置下一个执行时间
			
		}catch(Exception e){
			Log.error("store log失败", e); 
			synchronized(this){
				// i still points at the failed chunk, so that chunk and all later ones go back to
				// the front of the list, in order and ahead of records added meanwhile. In the
				// example above, a failure on the second chunk re-queues records 1000-2499.
				list.addAll(0, clone.subList(i, size)); //未存储的数据放回list，下次再存储
			}
		}
		
	}
	
	/**
	 * Receives consecutive sublist views of the snapshot, each at most onceStorageCount long;
	 * throwing causes the remaining records to be re-queued.
	 */
	protected abstract void storeToDB(List<T> list);

	
	private void log(String s){
		System.out.println(HDateUtil.formatCurrentDate("yyyy-MM-dd HH:mm:ss:SSS") + "   " + s);
	}
	
	
	
	
}
