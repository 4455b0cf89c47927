/*
 * Builds a Spring RestTemplate that sends requests through OkHttp and converts bodies with an
 * array of message converters. Bound RestTemplateProperties supply the timeout and connection-pool
 * settings used when clientHttpRequestFactory builds the OkHttp client. The restTemplate bean then
 * combines that factory with the converter array. An application can supply its own converter
 * array or request factory bean, and the matching default here is then skipped.
 */
package org.melrevia.starter.rest;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The whole configuration is off unless the enabled property is "true", in any letter case.
 */
@Configuration
@EnableConfigurationProperties(RestTemplateProperties.class)
@ConditionalOnProperty(prefix = "melrevia.autoconfig.rest.template", value = "enabled", havingValue = "true")
public class RestTemplateAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(RestTemplateAutoConfiguration.class);

    /**
     * Assigned once by constructor injection and read only while building the OkHttp client and
     * its pool.
     */
    private RestTemplateProperties restTemplateProperties;

    public RestTemplateAutoConfiguration(RestTemplateProperties restTemplateProperties) {
        this.restTemplateProperties = restTemplateProperties;
    }

    @Bean
    public RestTemplate restTemplate(ClientHttpRequestFactory clientHttpRequestFactory,
                                     BeanFactory beanFactory) {
        // Boot's single converter beans would fill an array parameter, so get the array bean by type.
        HttpMessageConverter[] httpMessageConverters = beanFactory.getBean(HttpMessageConverter[].class);
        // Only an application-supplied empty array can trip this, since the default holds three
        // converters; it throws IllegalArgumentException and the context fails to start.
        Preconditions.checkArgument(0 != httpMessageConverters.length, "HttpMessageConverter 数组不能为空");
        logger.info("Melrevia 自动配置 RestTemplate 使用 [{}]", clientHttpRequestFactory.getClass().getName());
        // The supplier returns the same factory instance each time, so every request shares one
        // OkHttp client and its connection pool.
        return new RestTemplateBuilder()
                .requestFactory(()->clientHttpRequestFactory)
                .additionalMessageConverters(httpMessageConverters)
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    public HttpMessageConverter[] httpMessageConverters() {
        // The String converter is given UTF-8 explicitly and comes first, so String bodies are
        // handled by it before the JSON converter is considered.
        return new HttpMessageConverter[]{
                new StringHttpMessageConverter(StandardCharsets.UTF_8),
                new MappingJackson2HttpMessageConverter(),
                new ByteArrayHttpMessageConverter()
        };
    }

    @Bean
    @ConditionalOnMissingBean
    public ClientHttpRequestFactory clientHttpRequestFactory() {
        // One timeout value is applied to connect, read and write separately, in seconds: a
        // timeout of 10 allows 10 s for each phase, not 10 s in total.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(restTemplateProperties.getTimeout(), TimeUnit.SECONDS)
                .readTimeout(restTemplateProperties.getTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .writeTimeout(restTemplateProperties.getTimeout(), TimeUnit.SECONDS)
                .connectionPool(connectionPool())
                .build();

        return new OkHttp3ClientHttpRequestFactory(httpClient);
    }


    private ConnectionPool connectionPool() {
        // keepAliveDuration is in seconds: maxIdleConnections 5 with
        // keepAliveDuration 300 keeps at most 5 idle connections, each closed after 300 s unused.
        return new ConnectionPool(restTemplateProperties.getMaxIdleConnections(), restTemplateProperties.getKeepAliveDuration(), TimeUnit.SECONDS);
    }
}
