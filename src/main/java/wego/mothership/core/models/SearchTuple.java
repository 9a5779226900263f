/*
 * Plain pair of a search and its fares, generic in both types, with no behaviour beyond getters
 * and setters.
 */
package wego.mothership.core.models;

import java.util.Collection;

public class SearchTuple<S, F> {

    private S search;
    public S getSearch() {
        return search;
    }
    public void setSearch(S search) {
        this.search = search;
    }

    private Collection<F> fares;
    public Collection<F> getFares() {
        return fares;
    }
    public void setFares(Collection<F> fares) {
        this.fares = fares;
    }
}
