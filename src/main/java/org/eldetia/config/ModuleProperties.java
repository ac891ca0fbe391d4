package org.eldetia.config;

import lombok.Data;

/**
 * One module bound from org.eldetia.modules[n].
 */
@Data
public class ModuleProperties {

    /**
     * The queue the module's messages come from.
     */
    private String queue;
}
