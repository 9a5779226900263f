/*
 * Cabin classes; the constants are lower case, so name() returns and valueOf expects lower-case
 * text.
 */
package wego.mothership.core.enums;

public enum Cabin {
    economy,
    business,
    first
}
