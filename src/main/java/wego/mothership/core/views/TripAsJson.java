/*
 * Empty sub-interface of AsJson that declares no members of its own.
 */
package wego.mothership.core.views;

import wego.core.views.AsJson;

public interface TripAsJson extends AsJson {
}
