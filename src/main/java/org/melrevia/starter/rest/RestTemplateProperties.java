/*
 * Carries the settings bound from properties under the melrevia.autoconfig.rest.template prefix;
 * Spring Boot calls the setters during binding, so each field keeps its initializer as the default
 * when its property is absent.
 */
package org.melrevia.starter.rest;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "melrevia.autoconfig.rest.template")
public class RestTemplateProperties {

    /**
     * With this set to 1, the test's read whose headers are delayed three seconds fails.
     */
    private long timeout = 5;

    private int maxIdleConnections = 5;

    private long keepAliveDuration = 300;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public void setMaxIdleConnections(int maxIdleConnections) {
        this.maxIdleConnections = maxIdleConnections;
    }

    public long getKeepAliveDuration() {
        return keepAliveDuration;
    }

    public void setKeepAliveDuration(long keepAliveDuration) {
        this.keepAliveDuration = keepAliveDuration;
    }
}
