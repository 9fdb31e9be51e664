/*
 * Registers the ambient data servlet filter as a Spring Boot filter bean and passes it one init
 * parameter taken from application properties. The properties file is optional, and when it or the
 * key is absent the parameter falls back to its default.
 */
package com.jaldeza.web.spring.configuration;

import com.telmerex.ambientdata.web.AmbientDataServletFilter;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Registers Filter used by Ambient Data.
 *
 */
@Configuration
@PropertySource(value = "classpath:/application.properties", ignoreResourceNotFound = true)
public class AmbientFilterConfiguration {

	/**
	 * Resolved from filter.cartridge.category; the text after the colon makes the value "true"
	 * when no property source defines the key.
	 */
	@Value("${filter.cartridge.category:true}")
	private String filterCartridgeCategoryValue;

	@Bean
	public FilterRegistrationBean ambientFilter() {
		FilterRegistrationBean registrationBean = new FilterRegistrationBean();
		// The filter reads this value under the init parameter name filterCartridgeCategory, as a
		// string.
		registrationBean.setInitParameters(Collections.singletonMap("filterCartridgeCategory", filterCartridgeCategoryValue));
		AmbientDataServletFilter filter = new AmbientDataServletFilter();
		registrationBean.setFilter(filter);
		// Lower order values run earlier among ordered filters, so this filter runs ahead of
		// filters registered with a higher order.
		registrationBean.setOrder(1);
		return registrationBean;
	}
}
