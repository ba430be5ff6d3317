/*
 * Stand-in for the bboss platform's security hook (com.frameworkset.platform.security.PlatformAccessControlFactoryImpl),
 * which bboss's SecurityUtil loads by this name to fill the accessControl field of trees (COMTree) and lists
 * (DataInfoImpl). It hands them the platform's sign-in, com.meltano.security.AccessControl.
 */
package com.frameworkset.platform.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.frameworkset.security.AccessControlFactory;
import org.frameworkset.security.AccessControlInf;

import com.meltano.security.AccessControl;

public class PlatformAccessControlFactoryImpl implements AccessControlFactory {

	public AccessControlInf getAccessControl(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
		AccessControl control = AccessControl.getInstance();
		control.checkAccess(request, response);
		return control;
	}
}
