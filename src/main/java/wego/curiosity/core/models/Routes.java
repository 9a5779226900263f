/*
 * Holds four sets of route strings, split by airport or country and by a "no" variant, plus a
 * timestamp. toString reflects over every field through ReflectionToStringBuilder.
 */
package wego.curiosity.core.models;

import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;

public class Routes {

  public Set<String> getAirportRoutes() {
    return airportRoutes;
  }

  private Set<String> airportRoutes;

  public Set<String> getNoCountryRoutes() {
    return noCountryRoutes;
  }

  private Set<String> noCountryRoutes;

  public Set<String> getNoAirportRoutes() {
    return noAirportRoutes;
  }

  private Set<String> noAirportRoutes;

  public Set<String> getCountryRoutes() {
    return countryRoutes;
  }

  private Set<String> countryRoutes;

  /**
   * Set to the creation time of the object; nothing in this class changes it afterwards.
   */
  private DateTime updatedAt = DateTime.now();

  public DateTime getUpdatedAt() {
    return updatedAt;
  }

  public ToStringBuilder inspect() {
    return new ReflectionToStringBuilder(this);
  }

  @Override public String toString() {
    return inspect().toString();
  }
}
