/*
 * Builds deeplinks: a fare deeplink is one request to the fare's own URL, null when the query has
 * no fare, and trip deeplinks use the base class's provider-code lookup.
 */
package wego.curiosity.core;

import wego.curiosity.core.models.Deeplink;
import wego.curiosity.core.models.DeeplinkQuery;
import wego.curiosity.core.models.DeeplinkRequestBuilder;

public class UrlDeeplinkBuilder extends DeeplinkBuilder {
  public UrlDeeplinkBuilder(Controller controller) {
    super(controller);
  }

  /**
   * For use without a controller: it passes null to the base constructor and sets the inherited
   * provider code directly.
   */
  public UrlDeeplinkBuilder(String providerCode) {
    super(null);
    this.providerCode = providerCode;
  }

  @Override
  public Deeplink getDeeplinkForFare(DeeplinkQuery deeplinkQuery) throws Exception {
    if (deeplinkQuery.getFare() != null) {
      return new Deeplink().addRequest(new DeeplinkRequestBuilder().setUrl(
          deeplinkQuery.getFare().getUrl()).get());
    }
    return null;
  }

  @Override
  public Deeplink getDeeplinkForTrip(DeeplinkQuery deeplinkQuery) throws Exception {
    return getDeeplinkFromProviderCode();
  }
}
