/*
 * Curiosity trip view that inherits the shared TripAsJson contract.
 */
package wego.curiosity.core.views;

import wego.mothership.core.views.TripAsJson;

public interface CuriosityTripAsJson extends TripAsJson {
}
