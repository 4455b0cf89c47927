/*
 * Starts a Spring Boot application that, once running, fetches each non-option command-line
 * argument as a URL with the injected RestTemplate and prints each response body as a String.
 */
package org.melrevia.starter.rest.example;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ApplicationRunner printBodies(RestTemplate restTemplate) {
        return args -> args.getNonOptionArgs().forEach(url -> System.out.println(restTemplate.getForObject(url, String.class)));
    }
}
