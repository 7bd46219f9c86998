package com.company.product.utils.spring;

import jakarta.servlet.ServletContext;

import org.springframework.context.ApplicationContext;

/**
 * The context loader of the web application, whose context has the root context of the product, built before the web server starts
 * the application, as parent.
 */
public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {

	private static volatile ApplicationContext parentContext;

	/**
	 * Sets the root context that the web application context gets as parent.
	 */
	public static void setParentContextRef(ApplicationContext context) {
		parentContext = context;
	}

	@Override
	protected ApplicationContext loadParentContext(ServletContext servletContext) {
		return parentContext;
	}
}
