/*
 * Reads an attribute from, or invokes an operation on, a remote MBean over JMX through RMI. The
 * remote side is named by a host:port string. Each call opens its own connector and closes it in a
 * finally block. Any failure is printed and gives null, and a non-null result comes back as its
 * toString text. main polls one attribute of a thread-pool MBean several times and sleeps between
 * reads.
 */
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxClient {
	public static String invoke(String ipport, String objectName, String operationName) {
		// Passes null params and signature, which is how the JMX API describes an operation that
		// takes no arguments.
		return invoke(ipport, objectName, operationName, null, null);
	}

	public static String getAttribute(String ipport, String objectName, String attributeName) {
		String result = null;
		JMXConnector jmxc = null;
		MBeanServerConnection connection = null;
		try {
			// 创建一个JMX链接对象
			StringBuilder sb = new StringBuilder("service:jmx:rmi:///jndi/rmi://");
			sb.append(ipport).append("/jmxrmi");
			JMXServiceURL jmxUrl = new JMXServiceURL(sb.toString());
			// 获得一个JMX连接；
			jmxc = JMXConnectorFactory.connect(jmxUrl);
			// 获得一个JMX应用链接
			connection = jmxc.getMBeanServerConnection();
			// JMX应用链接获取远程某个MBean的属性值,返回值的类型为Object
			Object value = connection.getAttribute(new ObjectName(objectName), attributeName);
			// A null attribute value stays null rather than becoming the text "null".
			result = value == null ? null : value.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when connect or getAttribute throws, so a connector that was opened is
			// always released.
			close(jmxc);
		}
		return result;
	}

	/**
	 * params holds the argument values and signature their type names, index for index.
	 * Each call opens its own connection.
	 */
	public static String invoke(String ipport, String objectName, String operationName, Object[] params,
			String[] signature) {
		String result = null;
		JMXConnector jmxc = null;
		MBeanServerConnection connection = null;
		try {
			// 创建一个JMX链接对象
			StringBuilder sb = new StringBuilder("service:jmx:rmi:///jndi/rmi://");
			sb.append(ipport).append("/jmxrmi");
			JMXServiceURL jmxUrl = new JMXServiceURL(sb.toString());
			// 获得一个JMX连接；
			jmxc = JMXConnectorFactory.connect(jmxUrl);
			// 获得一个JMX应用链接
			connection = jmxc.getMBeanServerConnection();
			// JMX应用链接调用远程执行某个应用的某个类提供的方法,返回值的类型为Object
			Object value = connection.invoke(new ObjectName(objectName), operationName, params, signature);
			result = value == null ? null : value.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(jmxc);
		}
		return result;
	}
	
	/**
	 * Swallows close errors so a failing close cannot replace the result or escape the finally
	 * block.
	 */
	private static void close(JMXConnector jmxc) {
		try {
			if (jmxc != null) {
				jmxc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// args[0] is host:port, args[1] the pause in seconds and args[2] the loop count.
		int intervalSeconds = Integer.valueOf(args[1]);
		int times = Integer.valueOf(args[2]);
		// Pre-decrement runs times minus one reads: with times 3 the attribute is read twice, and
		// with times 1 it is never read.
		while (--times > 0) {
			String objectName = "org.eclipse.jetty.util.thread:type=queuedthreadpool,id=0";
			String attributeName = "idleThreads";
			String attribute = getAttribute(args[0], objectName, attributeName);
			System.out.println(attribute);
			try {
				Thread.sleep(intervalSeconds * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
}
