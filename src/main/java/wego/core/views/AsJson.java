/*
 * Empty marker interface, declaring no methods or constants.
 */
package wego.core.views;

public interface AsJson {
}
