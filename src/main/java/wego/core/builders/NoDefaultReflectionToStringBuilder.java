/*
 * A ReflectionToStringBuilder that leaves null-valued fields out of its output, set in the
 * constructor before anything is appended.
 */
package wego.core.builders;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class NoDefaultReflectionToStringBuilder extends ReflectionToStringBuilder {

    public NoDefaultReflectionToStringBuilder(Object object) {
        super(object);
        setExcludeNullValues(true);
    }
}
