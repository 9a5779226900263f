/*
 * Wraps a search as a search-and-fares tuple, passing the search's own fare collection as the
 * fares.
 */
package wego.curiosity.core.models;

import wego.mothership.core.models.SearchTuple;

public class CuriositySearchTuple extends SearchTuple<CuriositySearch, CuriosityFare> {

    public CuriositySearchTuple(CuriositySearch search) {
        setSearch(search);
        setFares(search.getFares());
    }

}
