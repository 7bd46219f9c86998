package com.company.product.utils.tomcat;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Sets the security headers of every response of the web server, through the processor that the application gives at startup.
 */
public class SecurityHeadersFilter implements Filter {

	private static volatile Consumer<Object> headerProcessor;

	/**
	 * Sets what adds the headers to a response.
	 */
	public static void setHeaderProcessor(Consumer<Object> processor) {
		headerProcessor = processor;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Consumer<Object> processor = headerProcessor;
		if (processor != null) {
			processor.accept(response);
		}
		chain.doFilter(request, response);
	}
}
