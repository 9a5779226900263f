/*
 * Default engine with no-op hooks, called by Provider: start and stop follow the servlet
 * lifecycle, prepareSearch returning true lets a search proceed, finalizeSearch runs once when the
 * chains end, and postFare receives each accepted fare.
 */
package wego.curiosity.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriosityTrip;

public class ProviderEngine {

  protected Logger logger = LoggerFactory.getLogger(getClass());
  protected Provider provider;

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public void setProvider(Provider provider) {
    this.provider = provider;
  }

  public void start() {
    
  }

  public void stop() {

  }

  public boolean prepareSearch(CuriositySearch search) {
    return true;
  }


  public void finalizeSearch(CuriositySearch search) {

  }

  public void postFare(CuriositySearch search, CuriosityTrip trip, CuriosityFare fare) {

  }
}
