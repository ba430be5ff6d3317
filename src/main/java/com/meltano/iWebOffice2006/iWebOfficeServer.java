/*
 * Receives a binary message package by POST, checks that it carries the DBSTEP marker, and hands
 * it to iWebOfficeBusiness together with request details: client IP, a user-name prefix taken from
 * the current system ID, and the web application's real root path. The same message object is then
 * written back as the response body. A request that is not POST, or a package without the marker,
 * gets an error message, and its text and file parts are cleared before the reply. The SENDMESSAGE
 * plus saveToTableDocument command also saves the document details and sets a session flag.
 */
package com.meltano.iWebOffice2006;

import DBstep.iMsgServer2000;

import com.meltano.security.AccessControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class iWebOfficeServer extends HttpServlet {
	private static final Logger logger = Logger.getLogger(iWebOfficeServer.class
			.getName());

	public iWebOfficeServer() {
		super();
	}

	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		logger.debug("进入servlet！");
		AccessControl control = AccessControl.getInstance();
		// The access check runs before any request parameter is read.
		control.checkAccess(request, response);
		String dbName = request.getParameter("dbName");
		OfficerBean officerBean= new OfficerBean();
		
		officerBean.setRemoteIp(request.getRemoteAddr());
		String currentSystemID = control.getCurrentSystemID();
		// The system ID "module" (in any case) gives an empty prefix; any other ID is wrapped, so
		// "OA" becomes "APP_OA.".
		if (currentSystemID.equalsIgnoreCase("module")) {
			officerBean.setAppUserName("");
		}else  {
			officerBean.setAppUserName("APP_"+currentSystemID+".");
		}
		
		logger.debug("开始创建信息包对象！");
		iMsgServer2000 MsgObj = new iMsgServer2000();
		logger.debug("信息包对象创建成功！");
		officerBean.setMFilePath(request.getSession().getServletContext()
				.getRealPath(""));
		logger.debug("开始读信息包：");
		try {
			if (request.getMethod().equalsIgnoreCase("POST")) {
				// ReadPackage returns null when the request declares no content length, and that
				// null is what gets passed in here.
				MsgObj.MsgVariant(ReadPackage(request));
				logger.debug("开始数据包校验");
				// The package is processed only if its DBSTEP field equals "DBSTEP", ignoring
				// case.
				if (MsgObj.GetMsgByName("DBSTEP").equalsIgnoreCase("DBSTEP")) {
					logger.debug("该信息包是合法的信息包！");
					iWebOfficeBusiness officeBusiness = new iWebOfficeBusiness(
							MsgObj,officerBean);
					officeBusiness.setDbName(dbName);
					// operMsgObj runs before the save check below, and that check reads OPTION and
					// COMMAND from the same message object afterwards.
					officeBusiness.operMsgObj();
					if ("SENDMESSAGE".equalsIgnoreCase(MsgObj.GetMsgByName("OPTION"))
							&& "saveToTableDocument".equalsIgnoreCase(MsgObj.GetMsgByName("COMMAND"))) {
						
			    		// On success the session flag cc_form_issave is set to "true" and a status
			    		// is set with an empty error. On failure only the error is set. In both
			    		// cases the text and file parts are then cleared.
			    		if(officeBusiness.saveToTableDocument()){
			    			HttpSession session = request.getSession(true);
			    			session.setAttribute("cc_form_issave", "true");
			    			MsgObj.SetMsgByName("STATUS", "成功将该文档的相关信息保存。");
							MsgObj.MsgError("");
			    		}else{
			    			MsgObj.MsgError("文档相关信息保存失败！");
			    		}
						MsgObj.MsgTextClear();
						MsgObj.MsgFileClear();
					}
				} else {
					MsgObj.MsgError("客户端发送数据包错误!");
					MsgObj.MsgTextClear();
					MsgObj.MsgFileClear();
				}

			} else {
				MsgObj.MsgError("请使用Post方法");
				MsgObj.MsgTextClear();
				MsgObj.MsgFileClear();
			}
			// All three branches reach this point; an exception thrown earlier is logged, and no
			// reply is sent.
			SendPackage(response, MsgObj);
		} catch (Exception e) {
			logger.info(e.toString());
		}

	}

	/**
	 * Reads exactly Content-Length bytes in reads of at most 8192. A length of 20000 is read as
	 * 8192, 8192 and 3616. If the stream ends early the array is shorter; a length of 0 gives an
	 * empty array; an unknown length (-1) or an exception leaves the result null.
	 */
	private byte[] ReadPackage(HttpServletRequest request) {
		logger.debug("开始读取request中的数据包，返回字节数组。");
		byte[] mStream = null;
		int totalRead = 0;
		int readBytes = 0;
		int totalBytes = 0;
		try {
			totalBytes = request.getContentLength();
			if (totalBytes >= 0) {
				ServletInputStream in = request.getInputStream();
				byte[] chunk = new byte[8192];
				// The initial buffer size is capped at the chunk size, so a large declared length
				// is not allocated up front.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(totalBytes, chunk.length));
				while (totalRead < totalBytes) {
					// Each read asks for no more than the remaining bytes, so nothing past the
					// declared length is consumed.
					readBytes = in.read(chunk, 0, Math.min(chunk.length, totalBytes - totalRead));
					// stream ended before the announced length
					if (readBytes < 0) {
						break;
					}
					buffer.write(chunk, 0, readBytes);
					totalRead += readBytes;
				}
				mStream = buffer.toByteArray();
			}
		} catch (Exception e) {
			logger.info(e.toString());
		}
		logger.debug("成功读取request中的数据包，返回字节数组。");
		return mStream;
	}

	/**
	 * Sends the serialized package (the no-argument MsgVariant) and then closes the response
	 * stream.
	 */
	private void SendPackage(HttpServletResponse response,
			iMsgServer2000 MsgObj) {

		logger.debug("发送处理后的数据包开始");
		try {
			ServletOutputStream OutBinarry = response.getOutputStream();
			OutBinarry.write(MsgObj.MsgVariant());
			OutBinarry.flush();
			OutBinarry.close();
		} catch (IOException e) {
			logger.info(e.toString());
		}
		logger.debug("成功发送response完毕");
	}
}
