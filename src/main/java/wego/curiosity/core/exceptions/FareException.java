/*
 * Unchecked exception for fare data that fails a check. Its nested subclasses name the failing
 * part (departure/arrival codes, currency code, price), so callers can catch one case or every
 * FareException at once.
 */
package wego.curiosity.core.exceptions;

public class FareException extends RuntimeException {

    public FareException(String message) {
        super(message);
    }

    // sub-classes

    public static class FareDepartureArrivalCodesException extends FareException {

        public FareDepartureArrivalCodesException(String message) {
            super(message);
        }
    }

    public static class FareCurrencyCodeException extends FareException {

        public FareCurrencyCodeException(String message) {
            super(message);
        }
    }

    public static class FarePriceException extends FareException {

        public FarePriceException(String message) {
            super(message);
        }
    }

}
