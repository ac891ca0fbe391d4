/*
 * Supplies the AMQP converter bean named messageConverter, which uses Jackson with fields, getters
 * and setters detected at any visibility and maps every message to one fixed type.
 */
package org.eldetia.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eldetia.entity.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.ClassMapper;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MessageConverterConfig {
    @Bean(name = "messageConverter")
    public MessageConverter messageConverter(){
        // A fresh ObjectMapper, so Jackson settings defined elsewhere in the context do not apply
        // to this converter.
        ObjectMapper objectMapper = new ObjectMapper();
        // 设置序列化方式
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);

        Jackson2JsonMessageConverter jackson2JsonMessageConverter = new Jackson2JsonMessageConverter(objectMapper);
        // The mapper ignores the actual class both ways: outgoing messages always carry the same
        // __TypeId__ header, and incoming ones always deserialize into org.eldetia.entity.Message,
        // whatever header they carry.
        jackson2JsonMessageConverter.setClassMapper(new ClassMapper() {
            @Override
            public void fromClass(Class<?> aClass, MessageProperties messageProperties) {
                messageProperties.setHeader("__TypeId__","org.eldetia.basic.util.queue.api.Message");
            }

            @Override
            public Class<?> toClass(MessageProperties messageProperties) {
                return Message.class;
            }
        });
        return jackson2JsonMessageConverter;
    }

}
