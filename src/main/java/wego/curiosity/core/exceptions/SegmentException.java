/*
 * Unchecked exceptions for segment data that fails a check, named by field: airline code, flight
 * number, departure/arrival codes and departure/arrival times. The nested classes extend
 * RuntimeException directly rather than SegmentException, so catching SegmentException does not
 * catch them.
 */
package wego.curiosity.core.exceptions;

public class SegmentException extends RuntimeException {

    public SegmentException(String message) {
        super(message);
    }

    public static class SegmentAirlineCodeException extends RuntimeException {

        public SegmentAirlineCodeException(String message) {
            super(message);
        }
    }

    public static class SegmentFlightNumberException extends RuntimeException {

        public SegmentFlightNumberException(String message) {
            super(message);
        }
    }

    public static class SegmentDepartureArrivalCodesException extends RuntimeException {

        public SegmentDepartureArrivalCodesException(String message) {
            super(message);
        }
    }

    public static class SegmentDepartureArrivalTimesException extends RuntimeException {

        public SegmentDepartureArrivalTimesException(String message) {
            super(message);
        }
    }

}
