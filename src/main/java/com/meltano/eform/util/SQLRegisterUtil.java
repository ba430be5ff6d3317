/*
 * Keeps, per module id, a set of normalized SQL statements, both in memory and in the line file
 * SQLREG.DATA, plus flags read from EformConfig.properties. The static initializer loads the file
 * into sqlCache and derives isDesign. check tests statements against the cached set for the
 * current module id. registSQL merges new statements into that set, rewrites the file and then
 * updates the cache.
 */
package com.meltano.eform.util;

import com.meltano.config.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SQLRegisterUtil {
	private static Logger logger = Logger.getLogger(SQLRegisterUtil.class.getName());
	private static String approot = ConfigManager.getInstance().getConfigValue("approot");
	private static File dataFile = new File(approot+File.separator+"WEB-INF"+File.separator+"SQLREG.DATA");
	/**
	 * Maps module id to a map whose keys and values are the same normalized statement.
	 */
	private static Map sqlCache = null;
	private static final String spliter = "!^_-!";
	/**
	 * Set by init to 0 when ISDESIGN is "true" (any case), otherwise 1.
	 */
	private static int isDesign = -1;
	private static Properties pro = null;
	
	static{
		init();
	}
	
	
	/**
	 * Returns true only if every statement, after format, is registered for the current module; an
	 * empty list gives true, while an unknown module gives false.
	 */
	public static boolean check(List params){
		String moduleId = getModuleId();
		Map conditions = (Map)sqlCache.get(moduleId);
		if(conditions == null){
			logger.info("未找到注册条件!");
			return false;	
		}
		for(Object param:params){
			String sql = format((String)param);
			if(conditions.get(sql)==null){
				logger.info("未找到匹配项：" + sql);
				return false;
			}else{
				logger.info("找到匹配项：" + sql);
			}
		}	
		return true;
	}
	
	private static String getModuleId(){
		String moduleId = (String)SqlParse.tModuleId.get();
		// An empty id is stored and looked up as a single space, which keeps it from being an
		// empty key in the file.
		return moduleId.equals("")?" ":moduleId;
	}
	
	/**
	 * Synchronized so two registrations cannot interleave their read-and-rewrite of the data file.
	 */
	public static synchronized boolean registSQL(List params){
		String moduleId = getModuleId();
		Map conditions = (Map)sqlCache.get(moduleId);
		if(conditions==null){
			conditions = new HashMap();
		}
		for(Object param:params){
			String sql = format((String)param);
			conditions.put(sql, sql);
		}		
		try{
			String condtionstr = "";
			Iterator it = conditions.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				condtionstr += entry.getValue() + ";";
			}
			// Drops the trailing separator, so {a, b} becomes "a;b".
			condtionstr = condtionstr.replaceAll(";$", "");
			// each line of the data file is: moduleId + spliter + conditions joined by ';'
			Pattern p = Pattern.compile("^" + Pattern.quote(moduleId) + "\\!\\^_\\-\\!.*");
			StringBuffer data = new StringBuffer("");
			String tmp = null;
			BufferedReader br = new BufferedReader(new FileReader(dataFile));
			boolean hasWrite = false;
			try (br) {
				while((tmp = br.readLine())!=null){
					Matcher m = p.matcher(tmp);
					if(m.find()){
						hasWrite = true;
						// An existing line for this module is replaced in place; other lines are
						// copied unchanged.
						data.append(moduleId+spliter + condtionstr + "\r\n");	
					}else{
						data.append(tmp + "\r\n");						
					}			
				}
			}
			if(!hasWrite){
				data.append(moduleId + spliter + condtionstr + "\r\n");	
			}
			FileWriter fw  = new FileWriter(dataFile);
			fw.write(data.toString());
			fw.close();
		}catch(IOException e){
			return false;
		}
		// The cache is updated only when the file write succeeded.
		sqlCache.put(moduleId, conditions);
		return true;
	}
	
	/**
	 * Replaces standalone integers, then single-quoted literals, with "?"; for example, "id=5 and
	 * n='ab'" becomes "id=? and n=?".
	 */
	private static String format(String str){
		return str.replaceAll("\\b\\d+\\b", "?").replaceAll("'[^']*'","?");
	}
	
	
	public static boolean getIsDesign(){
		if(isDesign == 0){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean getIsDesign(boolean isRefresh){
		if(isDesign == 0){
			return true;
		}else{
			return false;
		}
	}
	
	private static void init(){
		sqlCache = new HashMap();
		if(!dataFile.exists()){
			try{
				dataFile.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
		    	logger.info("error:",e);
			}
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(dataFile));
			String tmp = null;
			try (br) {
				while((tmp = br.readLine())!=null){
					Map conditions = new HashMap();
					// The -1 limit keeps a trailing empty field, so "m!^_-!" still yields two
					// elements.
					String[] arr = tmp.split("\\!\\^_\\-\\!", -1);
					// A line lacking the separator is skipped; the lines after it still load.
					if(arr.length < 2)
						continue;
					String[] conarr = arr[1].split(";");
					int len = conarr.length;
					for(int i=0;i<len;i++){
						conditions.put(conarr[i], conarr[i]);
					}
					sqlCache.put(arr[0], conditions);
				}
			}
		}catch (Exception e) {
			logger.info("error:",e);
		}
		// getProperty loads the properties here, so pro is already set when isCheckSql runs.
		isDesign = "true".equalsIgnoreCase(getProperty("ISDESIGN"))?0:1;
	}


	public static String getProperty(String name) {
		return getProperty(name, false);
	}
	
	public static String getProperty(String name, boolean refresh) {
		// Loads lazily on first use, or again when refresh is requested.
		if (pro == null || refresh) {
			refresh();
		}
		return pro.getProperty(name);
	}
	
	public static boolean isCheckSql(){
		return "true".equalsIgnoreCase(pro.getProperty("ISCHECK"));
	}

	public static void refresh() {
		// A fresh object is used on each call, so a missing or unreadable file leaves every
		// property null.
		pro = new Properties();
		File configFile = new File(approot + File.separator + "WEB-INF" + File.separator 
				+ "classes" + File.separator + "EformConfig.properties");
		if (configFile.exists()) {
			try {
				pro.load(new FileInputStream(configFile));
			} catch (FileNotFoundException e) {
				logger.info("EFORM配置文件未找到");
			} catch (IOException e) {
				logger.info("EFORM配置文件读取失败");
			}
		}
	}
	
	public static void main(String[] args){
		System.out.println(SQLRegisterUtil.getIsDesign());
	}
}
