/*
 * Builds the source of one class that extends a configurable base class, writes it below
 * WEB-INF/javasrc of the configured application root and compiles it with javac into
 * WEB-INF/classes. Calls go in order: generateJavaCode fills the shared javaCode buffer,
 * createJavaFile writes that buffer to a path built from _javaSrc, _packagepath and _className,
 * and compileFile compiles the file at that same path. Package paths passed to the constructors
 * that take one, or to setPackagepath, get the root package as a prefix.
 */
package com.meltano.eform.javaBusiness;

import com.meltano.config.ConfigManager;
import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @描述:        <p>Description: JAVA编译工具</p>
 *
 */
public class Compiler {
	private static Log logger = LogFactory.getLog(Compiler.class);
	//公共变量
	private String _baseClass="com.meltano.eform.javaBusiness.BaseObject";//基类
	private String approot = ConfigManager.getInstance().getConfigValue("approot");//获取JAVA项目的根目录
	private String _className="";//类名
	private String _classpath = approot+"/WEB-INF/classes/";
	private String _javaSrc = approot+"/WEB-INF/javasrc/";
	private String _rootpackage = "com.meltano.eform.javaCodeBusiness.";//根包名
	private String _packagepath="com.meltano.eform.javaCodeBusiness";//包名
	private String _importClass="";
	private StringBuffer javaCode =new StringBuffer();
	public Compiler(String className) {
		_className=className;
	}
	public Compiler(String className,String baseClass) {
		_baseClass=baseClass;
		_className=className;
	}
	public Compiler(String className,String baseClass,String packagepath) {
		_baseClass=baseClass;
		_className=className;
		// For example, packagepath a.b becomes com.meltano.eform.javaCodeBusiness.a.b.
		_packagepath=_rootpackage+packagepath;
	}
	public Compiler(String className,String baseClass,String packagepath,String importClass) {
		_baseClass=baseClass;
		_className=className;
		_packagepath=_rootpackage+packagepath;
		_importClass=importClass;
	}
	
	public boolean createJavaFile()
	{
		String filePath=_javaSrc+_packagepath.replaceAll("\\.", "/")+File.separator+_className+".java";
		try {
			File file=new File(filePath);
			// Canonical paths resolve any .. segments in the class or package name, so a name that
			// would land outside the source directory makes this return false before anything is
			// written.
			if(!file.getCanonicalPath().startsWith(new File(_javaSrc).getCanonicalPath()+File.separator))return false;//源文件须位于源码目录之内
			// mkdirs creates the parent directories and also a directory at the file path itself;
			// the delete below removes that empty directory, or an older source file, so
			// FileWriter can create a regular file.
			file.mkdirs();//生成目录
			if(file.exists())file.delete();
			FileWriter write=new FileWriter(file);
			write.write(javaCode.toString());
			write.flush();
			write.close();
		} catch (Exception e) {
			logger.error(e.toString());
			return false;
		}
		
		return true;
	}
	public boolean compileFile(){
		//编译生成class文件
		String jarsPath="";
		File jarpath=new File(approot+"/WEB-INF/lib/");
		File[] jars=jarpath.listFiles();
		// Each .jar in WEB-INF/lib is joined with the platform path separator, and the output
		// directory is appended last.
		for(int i=0;i<jars.length;i++)
		{
			if(jars[i].isFile()&&(jars[i].getName().toLowerCase().endsWith(".jar")))
			{
				jarsPath+=jars[i].getAbsolutePath()+File.pathSeparator;
			}
		}
		String[] arguments = { 
				"-d",_classpath,
				"-classpath",jarsPath+_classpath,
				_javaSrc+_packagepath.replaceAll("\\.", "/")+File.separator+_className+".java"
				};
		// javac returns 0 on success; any other code, including compile errors in the user code,
		// yields false.
		int result = Main.compile(arguments);
		return result==0;
	}
	
	/**
	 * 生成用户实现部分代码
	 */
	public  void generateJavaCode(String usercode)
	{
		
		// _importClass is inserted verbatim, so it must already hold complete import statements
		// with semicolons and line breaks.
		javaCode.append("package "+_packagepath+";\r\n");
		javaCode.append("import com.meltano.eform.bean.EformDataBean;\r\n");//为了防止包内类找不到默认提供这个包
		javaCode.append(_importClass);
		javaCode.append("public class "+_className+" extends "+_baseClass+" { \r\n");
		javaCode.append(usercode);//用户实现部分代码
		javaCode.append("\r\n}    \r\n");
		
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String className) {
		_className = className;
	}

	public String getClasspath() {
		return _classpath;
	}

	public void setClasspath(String classpath) {
		_classpath = classpath;
	}
	
	public String getBaseClass() {
		return _baseClass;
	}

	public void setBaseClass(String baseclasspath) {
		_baseClass = baseclasspath;
	}
	public String getJavaSrc() {
		return _javaSrc;
	}

	public void setJavaSrc(String src) {
		_javaSrc = src;
	}
	public String getPackagepath() {
		return _packagepath;
	}

	public void setPackagepath(String packagepath) {
		_packagepath = _rootpackage+packagepath;
	}
	public String getImportClass() {
		return _importClass;
	}
	public void setImportClass(String importStr) {
		_importClass = importStr;
	}
	
}
