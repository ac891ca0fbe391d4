/*
 * Tests the normalization auto-configuration: a full Boot application with one configured module
 * declares its durable queue, the enable switch removes the starter's beans, and the message
 * converter stamps a fixed type header while reading any JSON body into Message. Consumer
 * management is switched off in the runner and pointed at a closed port in the full application,
 * so no case needs a server.
 */
package starter;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eldetia.NormalizationAutoConfiguration;
import org.eldetia.config.NormalizationProperties;
import org.eldetia.entity.Message;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;

class NormalizationStarterTest {

    /**
     * Turning consumer management off keeps the client from connecting in these runner cases.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(NormalizationAutoConfiguration.class))
            .withPropertyValues("consumer.management.enabled=false");

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    @Test
    void startsInABootApplicationAndDeclaresModuleQueues() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port nothing listens on; with
        // timeout-seconds=1 startup gives up waiting for the client after about a second.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                .web(WebApplicationType.NONE)
                .properties("consumer.management.server.port=" + closedPort, "consumer.management.connection.timeout-seconds=1",
                        "org.eldetia.modules[0].queue=orders")
                .run()) {
            assertThat(context.getBean("normalization")).isEqualTo("Normalization Consumer Activated");
            assertThat(context.getBean(NormalizationProperties.class).getModules()).hasSize(1);
            // Exactly one executor means the starter adds none beside Boot's
            // applicationTaskExecutor.
            assertThat(context.getBeanNamesForType(TaskExecutor.class)).containsExactly("applicationTaskExecutor");
            // The single module entry becomes one durable queue named orders.
            assertThat(context.getBean(Declarables.class).getDeclarablesByType(Queue.class))
                    .singleElement()
                    .satisfies(queue -> assertThat(queue.getName()).isEqualTo("orders"))
                    .satisfies(queue -> assertThat(queue.isDurable()).isTrue());
        }
    }

    @Test
    void normalizationFollowsEnableAndDeclaresNothingWithoutModules() {
        // With no modules bound the Declarables bean still exists but is empty.
        runner.run(context -> assertThat(context.getBean(Declarables.class).getDeclarables()).isEmpty());
        // With enable=false the normalization marker, the queue declarations and the converter are
        // all absent together.
        runner.withPropertyValues("org.eldetia.enable=false").run(context -> assertThat(context)
                .doesNotHaveBean("normalization")
                .doesNotHaveBean(Declarables.class)
                .doesNotHaveBean(MessageConverter.class));
    }

    @Test
    void converterWritesFixedTypeHeaderAndReadsBodyAsMessage() {
        runner.run(context -> {
            MessageConverter converter = context.getBean("messageConverter", MessageConverter.class);
            MessageProperties outgoing = new MessageProperties();
            converter.toMessage(Map.of("id", "1"), outgoing);
            // The header is this fixed name whatever the payload type, here a Map.
            assertThat((String) outgoing.getHeader("__TypeId__")).isEqualTo("org.eldetia.basic.util.queue.api.Message");

            MessageProperties incoming = new MessageProperties();
            incoming.setContentType(MessageProperties.CONTENT_TYPE_JSON);
            // A foreign type id is ignored on read; the body still becomes a Message.
            incoming.setHeader("__TypeId__", "com.other.Event");
            String body = "{\"id\":\"7\",\"type\":\"order\",\"data\":{\"total\":3}}";
            Object read = converter.fromMessage(
                    new org.springframework.amqp.core.Message(body.getBytes(StandardCharsets.UTF_8), incoming));
            assertThat(read).isInstanceOfSatisfying(Message.class, message -> {
                assertThat(message.getId()).isEqualTo("7");
                assertThat(message.getType()).isEqualTo("order");
                // A nested JSON object is read into a Map, with the number as an Integer.
                assertThat(message.getData()).isEqualTo(Map.of("total", 3));
            });
        });
    }
}
