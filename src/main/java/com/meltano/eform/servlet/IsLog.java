/*
 * Reports whether the log manager from SecurityDatabase has logging enabled for the 表单管理 module,
 * printing true or false.
 */
package com.meltano.eform.servlet;

import com.meltano.sysmgrcore.manager.LogManager;
import com.meltano.sysmgrcore.manager.SecurityDatabase;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.frameworkset.spi.SPIException;

public class IsLog  extends HttpServlet{
	

	
	@Override
	public void destroy() {
		super.destroy();
	}




	public void init() throws ServletException {
	       
    }

    public void service(HttpServletRequest req,HttpServletResponse res)throws IOException,ServletException
    {
        PrintWriter out=res.getWriter();  
        LogManager logMgr;
		
		// On any exception the stack trace goes to stderr and the body stays empty, so the caller
		// gets neither true nor false.
		try {
			logMgr = SecurityDatabase.getLogManager();
			if(logMgr.enabledlog("表单管理")){
				out.print("true");
			}else{
				out.print("false");
			}
		} catch (SPIException e) {
			e.printStackTrace();
		}catch (Exception ex) {
		    ex.printStackTrace();
		}
    }
}
