/*
 * Curiosity search view that inherits the shared SearchAsJson contract.
 */
package wego.curiosity.core.views;

import wego.mothership.core.views.SearchAsJson;

public interface CuriositySearchAsJson extends SearchAsJson {
}
