package com.jaldeza.web.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Picks up Spring components under com.telmerex.ambientdata and its subpackages.
 */
@Configuration
@ComponentScan("com.telmerex.ambientdata")
public class AmbientSpringConfiguration {
}
