/*
 * Runs a public method of a class compiled under the root package and picks up the newest class
 * file without a restart. A static block attaches once, through the JDWP socket connector, to the
 * host and port named in configuration. runFunc first checks whether it is attached and the class
 * is already loaded in that VM; if so, it reads the class file from WEB-INF/classes and redefines
 * the loaded class. It then calls Invoke, which loads the class through the context class loader
 * and calls the method on a new instance. Any failure makes runFunc return null.
 */
package com.meltano.eform.javaBusiness;

import com.meltano.config.ConfigManager;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.AttachingConnector;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @注释          <p>Description: EForm中Java代码运行状态类</p>
 *
 */
public class RunTime {
	//公共变量
	private static String approot = ConfigManager.getInstance().getConfigValue("approot");//获取JAVA项目的根目录
	private static String _rootpackage = "com.meltano.eform.javaCodeBusiness.";//根包名
    private static final Log logger = LogFactory.getLog(RunTime.class.getName());
    /**
     * vm stays null when attaching fails; runFunc then skips redefinition and runs whatever
     * version the class loader already has.
     */
    private static VirtualMachine vm=null;
    
    static
    {
    	//连接到JVM
    	logger.info("Get conn!");
    	// When no socket connector exists, findConnector returns null, and the
    	// NullPointerException this causes in attach is caught below as a failed connection.
    	AttachingConnector conn=(AttachingConnector)findConnector();
        try {
			vm=conn.attach(getArgsMap(conn));
			logger.info("connect to JVM successfully");
		} catch (Exception e) {
			logger.info("connect to JVM failure");
		}
    }

	public static  Object runFunc(String className,String funcName,String[] args)
	{
		try{
			if(vm!=null)
			{
				//重新加载类
			    List list = vm.classesByName(_rootpackage+className);
	            if (list.size()>0)
	            {
			        	
			    		   // For className a.Foo, this is
			    		   // approot/WEB-INF/classes/com/meltano/eform/javaCodeBusiness/a/Foo.class.
			    		   File newfile=new File(approot+"/WEB-INF/classes/"+_rootpackage.replaceAll("\\.", "/")+className.replaceAll("\\.", "/")+".class");
			    		    //赋予新类型
			    		    ReferenceType classtype = (ReferenceType) list.get(0);
			    		    //读取新类文件
			    		    byte[] bytes = new byte[(int) newfile.length()]; // 创建合适文件大小的数组
			    		    FileInputStream fis = new FileInputStream(newfile); // 建立一个文件输入流对象
			    		    fis.read(bytes); // 读取文件中的内容到bytes[]数组
			    		    fis.close();
			    		    Map map=new HashMap();
			    		    map.put(classtype,bytes);
			    		    // Only the first loaded class with that name is redefined, even if
			    		    // several class loaders hold one.
			    		    vm.redefineClasses(map);
	            }
			}
			//调用方法
			return Invoke(className,funcName,args);
		}catch(Exception e)
		{
			e.printStackTrace();
			logger.info("执行Class:"+className+"的"+funcName+"方法出错："+e.getMessage());
			return null;
		}
	}
	/**
	 * 调用反射
	 * @param className
	 * @param funcName
	 * @param args参数值
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	public static Object Invoke(String className,String funcName,String[] args)
	    throws SecurityException, NoSuchMethodException, 
	           IllegalArgumentException, IllegalAccessException, 
	           InvocationTargetException, InstantiationException, ClassNotFoundException
	{
		//取运行时类
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        logger.info("loading class "+_rootpackage+className);
        Class userClass=classLoader.loadClass(_rootpackage+className);
        logger.info("class loaded");
        Class[] funcargs=null;
        Object[] runargs=null;
        if(args!=null)
        {
    	    int length=args.length;
    	    funcargs=new Class[length];//方法的参数类型
    	    runargs=args;//实参
    	    for(int i=0;i<length;i++)
    	    {
    		  // Parameter types come from each argument's runtime class. Because args is a
    		  // String[], only methods with that many String parameters match: two args look up
    		  // f(String, String), and a null element throws.
    		  funcargs[i]=args[i].getClass();
    	    }
        }else{
        	 // With no args, a no-argument method is sought, and invoke accepts the null runargs
        	 // as an empty argument list.
        	 funcargs=new Class[0];//方法的参数类型
        }
	    // getMethod sees public methods only, including those inherited from the base class.
	    Method method=userClass.getMethod(funcName, funcargs);
	    logger.info("执行Class:"+className+"的"+funcName+"方法");
	    //实例化了对象
        return method.invoke(userClass.newInstance(),runargs);
	}
	
    /**
     * 找到Connector
     * Finds the socket attaching connector (the shared memory transport exists only on Windows).
     */
    private static Connector findConnector() {
        String connectorName = "com.sun.jdi.SocketAttach";
        List connectors =
            Bootstrap.virtualMachineManager().allConnectors();
        Iterator iter = connectors.iterator();
        while (iter.hasNext()) {
            Connector conn = (Connector)iter.next();
            if (conn.name().equals(connectorName)) {
                return conn;
            }
        }
        return null;
    }
    /**
     * 参数
     * @param conn
     * @return
     */
    private static Map getArgsMap(Connector conn) {
        // Host and port come from the jdwp.hostname and jdwp.port settings; the target VM's JDWP
        // agent must listen there for attach to succeed.
        Map argsMap = conn.defaultArguments();
        //本JVM的JDWP代理所监听的地址
        Connector.Argument hostnameArg =
            (Connector.Argument)argsMap.get("hostname");
        hostnameArg.setValue(ConfigManager.getInstance().getConfigValue("jdwp.hostname"));
        Connector.Argument portArg = (Connector.Argument)argsMap.get("port");
        portArg.setValue(ConfigManager.getInstance().getConfigValue("jdwp.port"));
        logger.info("连接到："+hostnameArg.value()+":"+portArg.value());
        argsMap.put("hostname", hostnameArg);
        return argsMap;
    }
}
