/*
 * Starts a Spring Boot web application that imports the Ambient Data filter and Spring
 * configurations and serves the claims of the current request as plain text at the root path. The
 * filter makes a claim store current before the controller runs, so claims() lists whatever the
 * request data and claim processors put into that store.
 */
package com.jaldeza.example;

import com.jaldeza.web.spring.configuration.AmbientFilterConfiguration;
import com.jaldeza.web.spring.configuration.AmbientSpringConfiguration;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;

import java.net.URI;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A Spring Boot application that runs the Ambient Data filter and prints the claims it hands on.
 */
@Configuration
@EnableAutoConfiguration
@Import({AmbientFilterConfiguration.class, AmbientSpringConfiguration.class})
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The claims of the current request, one per line.
     */
    @RequestMapping(value = "/", produces = "text/plain")
    public String claims() {
        ClaimStore claimStore = AmbientDataContext.getCurrentClaimStore();
        StringBuilder body = new StringBuilder();
        // Each claim becomes one "key = value" line, such as example:visits = 1; each value is
        // printed through its toString, and the line order is the map's iteration order.
        for (Map.Entry<URI, Object> claim : claimStore.getAll().entrySet()) {
            body.append(claim.getKey()).append(" = ").append(claim.getValue()).append('\n');
        }
        return body.toString();
    }
}
