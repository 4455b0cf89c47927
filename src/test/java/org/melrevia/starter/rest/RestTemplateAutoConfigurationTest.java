/*
 * Tests the RestTemplate auto-configuration by starting contexts with ApplicationContextRunner and
 * sending requests to a local MockWebServer. Each request first needs one queued response, and the
 * tests cover the enabled switch, the timeout and application beans replacing the defaults.
 */
package org.melrevia.starter.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class RestTemplateAutoConfigurationTest {

    /**
     * Every context from this runner has the switch on; a later withPropertyValues call adds to it
     * or overrides it, as the disabled case does with false.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class)
            .withPropertyValues("melrevia.autoconfig.rest.template.enabled=true");

    /**
     * As a JUnit rule, the server is started before each test and shut down after it, so queued
     * responses never carry over.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    @Test
    public void defaultRestTemplateReadsOverOkHttp() {
        runner.run(context -> {
            RestTemplate restTemplate = context.getBean(RestTemplate.class);
            assertThat(restTemplate.getRequestFactory()).isInstanceOf(OkHttp3ClientHttpRequestFactory.class);
            // The body is non-ASCII and the Content-Type names no charset, so this passes only if
            // the String conversion keeps those characters intact.
            assertThat(restTemplate.getForObject(serve("text/plain", "你好"), String.class)).isEqualTo("你好");
            assertThat(restTemplate.getForObject(serve("application/json", "{\"a\":1}"), String.class)).isEqualTo("{\"a\":1}");
            // Read as a Map, the JSON number 1 must arrive as an Integer for containsEntry to
            // match.
            assertThat(restTemplate.getForObject(serve("application/json", "{\"a\":1}"), Map.class)).containsEntry("a", 1);
            assertThat(restTemplate.getForObject(serve("application/octet-stream", "bytes"), byte[].class)).isEqualTo("bytes".getBytes());
        });
    }

    @Test
    public void noRestTemplateUnlessEnabled() {
        // With no enabled property at all, no RestTemplate is created, so the feature is off by
        // default.
        new ApplicationContextRunner().withUserConfiguration(Application.class)
                .run(context -> assertThat(context).doesNotHaveBean(RestTemplate.class));
        runner.withPropertyValues("melrevia.autoconfig.rest.template.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(RestTemplate.class));
    }

    @Test(expected = ResourceAccessException.class)
    public void timeoutSettingEndsSlowRead() {
        // Headers come after three seconds while the timeout is 1, so the read is cut off and
        // surfaces as the expected ResourceAccessException.
        server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
        runner.withPropertyValues("melrevia.autoconfig.rest.template.timeout=1")
                .run(context -> context.getBean(RestTemplate.class).getForObject(server.url("/").toString(), String.class));
    }

    @Test
    public void applicationBeansReplaceDefaultsAndEmptyConvertersFailStartup() {
        runner.withUserConfiguration(OwnBeans.class).run(context -> {
            RestTemplate restTemplate = context.getBean(RestTemplate.class);
            assertThat(restTemplate.getRequestFactory()).isSameAs(context.getBean(OkHttp3ClientHttpRequestFactory.class));
            assertThat(restTemplate.getMessageConverters()).containsExactly(context.getBean(HttpMessageConverter[].class));
        });
        // An empty converter array makes startup fail, with an IllegalArgumentException as the
        // root cause.
        runner.withUserConfiguration(NoConverters.class)
                .run(context -> assertThat(context).getFailure().hasRootCauseInstanceOf(IllegalArgumentException.class));
    }

    /**
     * Queues one response with the given type and body and returns the server's root URL; the next
     * request consumes it.
     */
    private String serve(String contentType, String body) {
        server.enqueue(new MockResponse().setHeader("Content-Type", contentType).setBody(body));
        return server.url("/").toString();
    }

    @EnableAutoConfiguration
    static class Application {
    }

    static class OwnBeans {

        @Bean
        public OkHttp3ClientHttpRequestFactory clientHttpRequestFactory() {
            return new OkHttp3ClientHttpRequestFactory();
        }

        @Bean
        public HttpMessageConverter[] httpMessageConverters() {
            return new HttpMessageConverter[]{new ByteArrayHttpMessageConverter()};
        }
    }

    static class NoConverters {

        @Bean
        public HttpMessageConverter[] httpMessageConverters() {
            return new HttpMessageConverter[0];
        }
    }
}
