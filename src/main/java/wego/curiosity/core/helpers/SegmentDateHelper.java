/*
 * Moves segment times forward by whole days, in place, so each departure and arrival falls no
 * earlier than the time before it. It starts from the first segment's departure, and an empty list
 * is left unchanged.
 */
package wego.curiosity.core.helpers;

import java.util.List;

import org.joda.time.DateTime;

import wego.core.helpers.CollectionHelper;
import wego.curiosity.core.models.CuriositySegment;

public class SegmentDateHelper {

    private static final int TRIES_LIMIT = 8;

    public static void alignDateTime(List<CuriositySegment> segments) {

        if (CollectionHelper.isEmpty(segments)) {
            return;
        }

        DateTime baseTime = segments.get(0).getDepartureTime();

        // The tries counter is shared across the whole list, so at most eight days are added in
        // total. Example: a 23:00 departure with a 01:00 arrival on the same date moves the
        // arrival to the next day, using one try.
        int triesCount = 0;
        for (CuriositySegment segment : segments) {

            DateTime departureTime = segment.getDepartureTime();
            while (departureTime.isBefore(baseTime) && triesCount < TRIES_LIMIT) {
                departureTime = departureTime.plusDays(1);
                triesCount++;
            }
            segment.setDepartureTime(departureTime);

            baseTime = segment.getDepartureTime();

            DateTime arrivalTime = segment.getArrivalTime();
            while (arrivalTime.isBefore(baseTime) && triesCount < TRIES_LIMIT) {
                arrivalTime = arrivalTime.plusDays(1);
                triesCount++;
            }
            segment.setArrivalTime(arrivalTime);

            baseTime = segment.getArrivalTime();
        }
    }

}
