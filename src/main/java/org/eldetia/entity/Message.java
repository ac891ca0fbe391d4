package org.eldetia.entity;

import lombok.Data;

/**
 * What every incoming message body is read into.
 */
@Data
public class Message {

    private String id;

    private String type;

    /**
     * Any JSON value: an object, an array, a string, a number, a boolean or null.
     */
    private Object data;
}
