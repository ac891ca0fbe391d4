package org.eldetia.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = NormalizationProperties.PREFIX)
@Data
public class NormalizationProperties {

    public static final String PREFIX = "org.eldetia";

    /**
     * Bound from org.eldetia.modules. It is null when no modules are configured.
     */
    List<ModuleProperties> modules;

}
