package com.meltano.eform.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Hands the servlets it is mapped to (web.xml) their parameters decoded as ISO-8859-1, as the container the code
 * was written for does: they re-decode them from ISO-8859-1 to GBK. Jetty would decode query strings as UTF-8.
 */
public class IsoParameterFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
		if (req.getCharacterEncoding() == null && req.getContentType() != null
				&& req.getContentType().startsWith("application/x-www-form-urlencoded"))
			req.setCharacterEncoding("ISO-8859-1");
		chain.doFilter(req, res);
	}

	public void destroy() {
	}
}
