/*
 * Exposes the management client's connection state as an Actuator health indicator, active only
 * when Actuator's HealthIndicator is on the classpath and consumer.management.enabled is not set
 * to something other than true. The @Lazy parameter passes in a proxy, so the client bean is
 * resolved only when the indicator first calls it, not when the indicator is built. Each health
 * call reports down when disconnected, or up with the server address, last heartbeat and module
 * count read from the client at that moment.
 */
package org.eldetia.config;

import java.util.HashMap;
import java.util.Map;

import org.eldetia.client.ConsumerManagementClient;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * 消费者管理客户端健康检查配置类
 * <p>
 * 为消费者管理客户端提供健康检查功能
 */
@Configuration
@ConditionalOnClass(HealthIndicator.class)
@ConditionalOnProperty(prefix = "consumer.management", name = "enabled", havingValue = "true", matchIfMissing = true)
public class ConsumerManagementHealthConfiguration {

    /**
     * 创建健康检查指标
     *
     * @param client 消费者管理客户端
     * @param properties 配置属性
     * @return 健康检查指标
     */
    @Bean
    @ConditionalOnMissingBean(name = "consumerManagementHealthIndicator")
    public HealthIndicator consumerManagementHealthIndicator(
            @Lazy ConsumerManagementClient client,
            ConsumerManagementProperties properties) {
        return new ConsumerManagementHealthIndicator(client, properties);
    }

    /**
     * 消费者管理客户端健康检查指标实现
     */
    public static class ConsumerManagementHealthIndicator implements HealthIndicator {

        private final ConsumerManagementClient client;
        private final ConsumerManagementProperties properties;

        public ConsumerManagementHealthIndicator(
                ConsumerManagementClient client,
                ConsumerManagementProperties properties) {
            this.client = client;
            this.properties = properties;
        }

        @Override
        public Health health() {
            // Covers a null client passed straight to the constructor.
            if (client == null) {
                return Health.down()
                        .withDetail("error", "Client not initialized")
                        .build();
            }

            // The down report carries the host:port so the unreachable server is visible in the
            // health output.
            if (!client.isConnected()) {
                return Health.down()
                        .withDetail("error", "Not connected to management server")
                        .withDetail("server", properties.getServer().getHost() + ":" + properties.getServer().getPort())
                        .build();
            }

            // A HashMap gives the details no fixed order.
            Map<String, Object> details = new HashMap<>();
            details.put("server", properties.getServer().getHost() + ":" + properties.getServer().getPort());
            details.put("lastHeartbeat", client.getLastHeartbeatTime());
            details.put("moduleCount", client.getModuleCount());

            return Health.up()
                    .withDetails(details)
                    .build();
        }
    }
}
