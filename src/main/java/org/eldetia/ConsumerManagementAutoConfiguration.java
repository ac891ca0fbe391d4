package org.eldetia;

import org.eldetia.config.ConsumerManagementConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 消费者管理客户端自动配置类
 * <p>
 * 自动配置消费者管理客户端，用于与管理中心建立连接，注册模块并定期汇报状态。
 * 可通过配置属性 consumer.management.enabled=false 来禁用此功能。
 */
@Configuration
@AutoConfigureAfter(TaskExecutionAutoConfiguration.class)
@ConditionalOnProperty(prefix = "consumer.management", name = "enabled", havingValue = "true", matchIfMissing = true)
@Import(ConsumerManagementConfiguration.class)
public class ConsumerManagementAutoConfiguration {
}
