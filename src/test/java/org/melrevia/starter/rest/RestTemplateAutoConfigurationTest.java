package org.melrevia.starter.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class RestTemplateAutoConfigurationTest {

    private static final String ENABLED = "melrevia.autoconfig.rest.template.enabled=true";

    // Loads the starter as an application does, through @EnableAutoConfiguration.
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class);

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void defaultRestTemplateReadsOverOkHttp() {
        runner.withPropertyValues(ENABLED).run(context -> {
            RestTemplate restTemplate = context.getBean(RestTemplate.class);
            assertThat(restTemplate.getRequestFactory()).isInstanceOf(OkHttp3ClientHttpRequestFactory.class);
            assertThat(restTemplate.getForObject(serve(body("text/plain", "你好")), String.class)).isEqualTo("你好");
            assertThat(restTemplate.getForObject(serve(body("application/json", "{\"a\":1}")), String.class)).isEqualTo("{\"a\":1}");
            assertThat(restTemplate.getForObject(serve(body("application/json", "{\"a\":1}")), Map.class)).containsEntry("a", 1);
        });
    }

    @Test
    public void noRestTemplateUnlessEnabled() {
        runner.run(context -> assertThat(context).doesNotHaveBean(RestTemplate.class));
        runner.withPropertyValues("melrevia.autoconfig.rest.template.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(RestTemplate.class));
    }

    @Test
    public void timeoutSettingEndsSlowRead() {
        runner.withPropertyValues(ENABLED, "melrevia.autoconfig.rest.template.timeout=1").run(context -> {
            String url = serve(body("text/plain", "late").setHeadersDelay(3, TimeUnit.SECONDS));
            assertThatThrownBy(() -> context.getBean(RestTemplate.class).getForObject(url, String.class))
                    .isInstanceOf(ResourceAccessException.class);
        });
    }

    @Test
    public void applicationBeansReplaceDefaults() {
        runner.withUserConfiguration(OwnBeans.class).withPropertyValues(ENABLED).run(context -> {
            RestTemplate restTemplate = context.getBean(RestTemplate.class);
            assertThat(restTemplate.getRequestFactory()).isSameAs(context.getBean(ClientHttpRequestFactory.class));
        });
    }

    private static MockResponse body(String contentType, String body) {
        return new MockResponse().setHeader("Content-Type", contentType).setBody(body);
    }

    private String serve(MockResponse response) {
        server.enqueue(response);
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    @Configuration
    static class OwnBeans {

        @Bean
        public ClientHttpRequestFactory clientHttpRequestFactory() {
            return new SimpleClientHttpRequestFactory();
        }
    }
}
