/*
 * Reads the environment from the environment system property, falling back to development when the
 * property is unset.
 */
package wego.core;

public class SystemEngine {

    public static final String DEVELOPMENT = "development";

    public static String getEnvironment() {
        return System.getProperty("environment", DEVELOPMENT);
    }

    public static boolean isDevelopmentEnvironment() {
        return DEVELOPMENT.equals(getEnvironment());
    }
}
