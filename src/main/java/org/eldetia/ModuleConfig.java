package org.eldetia;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A module that the application registers with the consumer management server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModuleConfig {

    /**
     * Identifies the module on the server; registering the same id again counts once.
     */
    private String moduleId;
}
