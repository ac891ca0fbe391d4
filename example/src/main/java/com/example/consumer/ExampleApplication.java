package com.example.consumer;

import java.util.List;

import org.eldetia.ModuleConfig;
import org.eldetia.config.ConsumerManagementConfiguration.ModuleConfigProvider;
import org.eldetia.entity.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * An application that loads the starter: it names its modules and consumes one module's queue.
 */
@SpringBootApplication
public class ExampleApplication {
    private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The modules registered with the consumer management server.
     */
    @Bean
    public ModuleConfigProvider moduleConfigProvider() {
        return () -> List.of(new ModuleConfig("orders"), new ModuleConfig("payments"));
    }

    @RabbitListener(queues = "${org.eldetia.modules[0].queue}")
    public void onOrder(Message message) {
        logger.info("Received {}", message);
    }
}
