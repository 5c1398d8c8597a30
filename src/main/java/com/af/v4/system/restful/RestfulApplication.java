/*
 * Starts the Spring Boot application and scans the whole com.af.v4.system package tree, so
 * components outside this package are registered too.
 */
package com.af.v4.system.restful;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class RestfulApplication {

    public static void main(String[] args) {
        SpringApplication.run(RestfulApplication.class, args);
    }
}
