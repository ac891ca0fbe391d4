/*
 * Builds one Declarables bean from the bound module list, adding a durable queue named by each
 * entry's queue property, in list order.
 */
package org.eldetia.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares a durable queue for each configured module; RabbitAdmin creates them on the broker.
 */
@Configuration
public class RabbitMqConfig {

    @Bean
    public Declarables moduleQueues(NormalizationProperties properties) {
        List<Queue> queues = new ArrayList<>();
        // An unbound module list leaves the bean present but empty, as the starter test expects.
        if (properties.getModules() != null) {
            for (ModuleProperties module : properties.getModules()) {
                queues.add(new Queue(module.getQueue(), true));
            }
        }
        return new Declarables(queues);
    }
}
