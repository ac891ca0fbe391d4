/*
 * Wires the normalization consumer into a Spring Boot application by binding
 * NormalizationProperties, importing RabbitMqConfig and scanning for components, and orders itself
 * after Spring Boot's task-execution auto-configuration.
 */
package org.eldetia;

import org.eldetia.config.NormalizationProperties;
import org.eldetia.config.RabbitMqConfig;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Active unless org.eldetia.enable is set to something other than "true". The scan also
 * registers every component under org.eldetia.
 */
@Configuration
@AutoConfigureAfter(TaskExecutionAutoConfiguration.class)
@ConditionalOnProperty(prefix = NormalizationProperties.PREFIX, name = "enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(NormalizationProperties.class)
@Import({RabbitMqConfig.class})
@ComponentScan(basePackages = "org.eldetia")
public class NormalizationAutoConfiguration {

    // Registers a String bean named normalization whose creation acts as a startup marker, since
    // the singleton is built once when the context refreshes.
    @Bean
    public String normalization() {
        System.out.println("归一消费器功能已启用！");
        return "Normalization Consumer Activated"; // 返回值可以根据需要定制
    }
}
