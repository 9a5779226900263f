/*
 * Holds an engine's name and its Typesafe Config; both setters return this, so the two values can
 * be set in one chained expression.
 */
package wego.core;

import com.typesafe.config.Config;

public class CoreEngine {

    private String name;
    private Config config;

    public String getName() {
        return name;
    }

    public CoreEngine setName(String name) {
        this.name = name;
        return this;
    }

    public Config getConfig() {
        return config;
    }

    public CoreEngine setConfig(Config config) {
        this.config = config;
        return this;
    }
}
