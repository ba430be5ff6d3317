/*
 * Produces identifiers either as a timestamp with a random suffix or as a random UUID, logging
 * each value returned.
 */
package com.meltano.eform.formmanage.util;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 描述： 生成唯一ID类
 */
public class UniqueIdManager {
	private static final Logger logger = Logger.getLogger(UniqueIdManager.class
			.getName());

	/**
	 * Pads to two digits, e.g. 7 becomes "07"; values of 10 or more are unchanged.
	 */
	private static String addZero1(int e) {
		return e > 9 ? e + "" : "0" + e;
	}

	/**
	 * Pads to three digits, e.g. 5 becomes "005" and 42 becomes "042".
	 */
	private static String addZero2(int e) {
		String s_e = e + "";
		if (e < 10) {
			s_e = "00" + s_e;
		} else if (e < 100) {
			s_e = "0" + s_e;
		}
		return s_e;
	}

	/**
	 * 描述：生成唯一标识 年+2月+2日+2时+2分+2秒+3毫秒+3随机数
	 * 
	 * @return
	 */
	public static String getUniqueId() {
		Calendar rightnow = Calendar.getInstance();
		StringBuffer stringBuffer = new StringBuffer();
		int year = rightnow.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1.
		String s_month = addZero1(rightnow.get(Calendar.MONTH) + 1);
		String s_day = addZero1(rightnow.get(Calendar.DAY_OF_MONTH));
		String s_hour = addZero1(rightnow.get(Calendar.HOUR_OF_DAY));
		String s_minute = addZero1(rightnow.get(Calendar.MINUTE));
		String s_second = addZero1(rightnow.get(Calendar.SECOND));
		int millisecond = rightnow.get(Calendar.MILLISECOND);
		String s_millisecond = addZero2(millisecond);
		Random random = new Random();
		// The suffix is 0 to 999, padded to three digits; with a four-digit year the result is
		// 4+2+2+2+2+2+3+3 = 20 characters.
		int num = random.nextInt(1000);
		String s_num = addZero2(num);
		stringBuffer = stringBuffer.append(year).append(s_month).append(s_day)
				.append(s_hour).append(s_minute).append(s_second).append(
						s_millisecond).append(s_num);
		logger.info("uniqueId:" + stringBuffer.toString());
		return stringBuffer.toString();
	}

	public static String getUUID() {
		UUID uuid = UUID.randomUUID();
		String s_uuid = uuid.toString();
		logger.info("uuid:" + s_uuid);
		return s_uuid;
	}
}
