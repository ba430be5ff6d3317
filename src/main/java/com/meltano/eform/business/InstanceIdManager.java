/*
 * Produces identifiers for form instances and controls. Form instance IDs come from getUniqueId,
 * which builds them from a timestamp, a per-millisecond random number and a two-digit counter kept
 * in static fields under LOCK. Each form ID is also stored in the thread-local ccid. Control IDs
 * are drawn from database sequences chosen by control type. getUniqueId2 and getUUID are separate
 * generators that keep no shared state.
 */
package com.meltano.eform.business;

import com.frameworkset.common.poolman.DBUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class InstanceIdManager {
	private final static Logger logger = Logger.getLogger(InstanceIdManager.class.getName());
	/**
	 * Holds the last form instance ID made on the current thread until that thread asks for
	 * another.
	 */
	public static ThreadLocal ccid = new ThreadLocal();//线程内存放当前业务标识

	public static String getFormInstanceId(HttpSession session) {
		String cc_form_instanceid = getUniqueId();//通过算法生成当前业务ID
		if(cc_form_instanceid!=null){
			ccid.set(cc_form_instanceid);//存放当前业务标识
		}
		return cc_form_instanceid;
	}
	/**
	 * 业务实例ID生成器
	 * @return
	 */
	public static String getFormInstanceId() {
		String cc_form_instanceid = getUniqueId();//通过算法生成当前业务ID
		ccid.set(cc_form_instanceid);//存放当前业务标识
		return cc_form_instanceid;
	}
	/**
	 * 控件实例ID生成器
	 * @return
	 */
	public static String getControlInstanceId(String ctrlType) {
		// Unmatched types, null included, fall through to SEQ_OTHER_INS, so each control family
		// numbers from its own sequence.
		String seqName = "";
    	if("gaEditor".equals(ctrlType)){
    		seqName="SEQ_GAEDITOR_INS";
    	}else if("WebOffice".equals(ctrlType)){
    		seqName = "SEQ_OFFICE_INS";
    	}else if("upload".equals(ctrlType)||"ExtUpload".equals(ctrlType)){
    		seqName = "SEQ_UPLOAD_INS";
    	}else{
    		seqName = "SEQ_OTHER_INS";
    	}
		return InstanceIdManager.getNewSeqId(seqName);
	}
	
	/**
	 * 取新的序列id
	 * @param seqName
	 * @return
	 */
	public static String getNewSeqId(String seqName){
		// 序列名直接拼入SQL，只接受合法的标识符
		if (seqName == null || !seqName.matches("[A-Za-z0-9_$#.]+")) {
			// A name like SEQ_UPLOAD_INS passes, while anything with spaces, quotes or semicolons
			// gets null here and never reaches the database.
			return null;
		}
		DBUtil dbUtil = new DBUtil();
		String seqId = null;
		try {
			// Reads the sequence's next value as a string from the first row and column. When
			// there are no rows, or on SQLException (which is printed), the method returns null.
			dbUtil.executeSelect("select " + seqName + ".nextval from dual");
			if (dbUtil != null && dbUtil.size() > 0) {
				seqId = dbUtil.getString(0, 0);// 得到返回结果
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return seqId;
	}

	/**
	 * 不足两位时前补零
	 * 
	 * @param i
	 *            月, 日, 时, 分, 秒
	 * @return 两位的字符串
	 */
	private static String addZero1(int i) {
		String s_m = "";
		// Example: 7 becomes "07" and 12 stays "12".
		if (i > 9) {
			s_m = i + "";
		} else {
			s_m = "0" + i;
		}
		return s_m;
	}

	/**
	 * 不足三位时前补零
	 * 
	 * @param i
	 *            毫秒或随机数
	 * @return 三位的字符串
	 */
	private static String addZero2(int i) {
		String s_e = i + "";
		// Example: 5 becomes "005", 42 becomes "042", and 123 is unchanged.
		if (i < 10) {
			s_e = "00" + s_e;
		} else if (i < 100) {
			s_e = "0" + s_e;
		}
		return s_e;
	}

	/**
	 * 把整数转换成定长的字符串(不足补零)
	 * 
	 * @param data
	 *            需要转换的整数
	 * @param digit
	 *            字符串的最小长度
	 */
	private static String addZero(int data, int digit) {
		String strData = String.valueOf(data);
		int length = strData.length();
		// With digit 2, 3 becomes "03" and 45 stays "45". Longer values are never cut.
		for (int i = length; i < digit; i++) {
			strData = "0" + strData;
		}
		return strData;
	}

	/**
	 * Guards lastTime, lastCount and randomNumber, which getUniqueId reads and updates together.
	 */
	private static final Lock LOCK = new ReentrantLock();
	private static Random random = new Random();
	private static long lastTime = System.currentTimeMillis();
	// lastCount是同一毫秒内的流水号，占用最后两位，取值范围[0~99]，初始值为0，同一毫秒内每次请求加1
	private static short lastCount = 0;
	private static int randomNumber = 0;

	/**
	 * 获得uniqueId的方法
	 * 
	 * @return java.lang.String
	 */
	public static String getUniqueId() {
		LOCK.lock();
		String s_uniqueId;
		try {
			for (boolean done = false; !done;) {
				long now = System.currentTimeMillis();

				// Up to 100 IDs share one millisecond, counted 00 to 99. The 101st call keeps
				// looping while holding the lock until the clock moves on.
				if (now == lastTime) {
					if (lastCount == 100)
						/**
						 * 本毫秒内的流水号已用完，等待下一个毫秒
						 */
						continue;
					done = true;
				} else {
					/**
					 * 进入新的毫秒，重新取随机数，流水号从0开始
					 */
					randomNumber = random.nextInt(1000);
					lastTime = now;
					lastCount = 0;
					done = true;
				}
			}
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssSSS");
			Date date = new Date(lastTime);
			// The ID is the 15-digit timestamp, then the random number unpadded, then the counter.
			// For example, the third call in a millisecond whose random number is 57 ends in
			// "5702". The post-increment leaves the next number for the following call.
			s_uniqueId = df.format(date) + randomNumber
					+ addZero(lastCount++, 2); // 两位流水号
		} finally {
			LOCK.unlock();
		}
		return s_uniqueId;
	}

	/**
	 * 由当前时间加3位随机数生成uniqueId
	 * @return java.lang.String
	 */
	public static String getUniqueId2() {
		// Builds a 20-digit value: the four-digit year, two digits each for month, day, hour,
		// minute and second, three-digit milliseconds and a three-digit random number. It uses no
		// lock or counter.
		Calendar rightnow = Calendar.getInstance();
		StringBuffer stringBuffer = new StringBuffer();
		int year = rightnow.get(Calendar.YEAR);
		// s_m 表示月
		String s_month = addZero1(rightnow.get(Calendar.MONTH) + 1);
    // s_day 表示日
		String s_day = addZero1(rightnow.get(Calendar.DATE));
		// s_h 表示时
		String s_hour = addZero1(rightnow.get(Calendar.HOUR_OF_DAY));
		// s_n 表示分
		String s_minute = addZero1(rightnow.get(Calendar.MINUTE));
		// s_s 表示秒
		String s_second = addZero1(rightnow.get(Calendar.SECOND));
		// s_e 表示毫秒
		int millisecond = rightnow.get(Calendar.MILLISECOND);
		String s_millisecond = addZero2(millisecond);
		//3位随机数，取值范围0~999
		Random random = new Random();
		int num = random.nextInt(1000);
		String s_num = addZero2(num);
		stringBuffer = stringBuffer.append(year).append(s_month).append(s_day).
		append(s_hour).append(s_minute).append(s_second).append(s_millisecond).append(s_num);
		logger.info("uniqueId:" + stringBuffer.toString());
		return stringBuffer.toString();
	}                  
	
	/**
	 * 生成随机uuid
	 */
	public static String getUUID() {
	    String s_uuid = null;
	    // Returns a random UUID in its 36-character hyphenated form and logs it.
	    UUID uuid = UUID.randomUUID();
	    s_uuid = uuid.toString();
	    logger.info("uuid:"+ s_uuid);
	    return s_uuid;
	}
	
	public static void main(String[] args) {
		BigDecimal a = new BigDecimal("20080918164610123569");
		BigDecimal b = new BigDecimal("20080918164610123569");
		if (a.compareTo(b) == 0 ) {
			logger.info("==");
		} else {
			logger.info("!=");
		}
	}
}
