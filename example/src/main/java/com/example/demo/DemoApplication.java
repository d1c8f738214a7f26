/*
 * Boots the demo as a Spring Boot application, with @DWPathScan switching on the load-balance API
 * scan.
 */
package com.example.demo;

import com.drarenor.loadbalance.scan.DWPathScan;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@DWPathScan
public class DemoApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }
}
