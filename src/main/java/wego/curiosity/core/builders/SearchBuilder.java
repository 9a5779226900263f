/*
 * Creates a new search with defaults of one adult, economy cabin and a creation time of now; other
 * fields keep their constructor values.
 */
package wego.curiosity.core.builders;

import org.joda.time.DateTime;

import wego.curiosity.core.models.CuriositySearch;
import wego.mothership.core.enums.Cabin;

public class SearchBuilder {

    public CuriositySearch build() {

        CuriositySearch search = new CuriositySearch();

        search.setAdultsCount(1);
        search.setCreatedAt(DateTime.now());
        search.setCabin(Cabin.economy);

        return search;
    }
}
