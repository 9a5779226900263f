/*
 * Checks that SegmentDateHelper.alignDateTime moves times that wrap past midnight onto the next
 * day, and that an empty list passes through.
 */
package wego.curiosity.core.helpers;

import static org.junit.Assert.assertEquals;
import static wego.curiosity.core.TestData.DATE;
import static wego.curiosity.core.TestData.segment;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

import wego.curiosity.core.models.CuriositySegment;

public class SegmentDateHelperTest {

    @Test
    public void alignDateTimeMovesWrappedTimesADayForward() {
        CuriositySegment overnight = segment("SQ 1", "SIN-LHR", DATE.plusHours(23), 60);
        // The arrival at 06:00 now falls before the 23:00 departure, so it must move a day
        // forward. The next segment's 08:00 departure then follows a next-day arrival, so it moves
        // a day forward too.
        overnight.setArrivalTime(DATE.plusHours(6));
        CuriositySegment next = segment("SQ 2", "LHR-LGW", DATE.plusHours(8), 60);
        List<CuriositySegment> segments = Lists.newArrayList(overnight, next);

        SegmentDateHelper.alignDateTime(segments);

        assertEquals(DATE.plusHours(23), overnight.getDepartureTime());
        assertEquals(DATE.plusDays(1).plusHours(6), overnight.getArrivalTime());
        assertEquals(DATE.plusDays(1).plusHours(8), next.getDepartureTime());
        assertEquals(DATE.plusDays(1).plusHours(9), next.getArrivalTime());

        // An empty list must not throw.
        SegmentDateHelper.alignDateTime(Lists.newArrayList());
    }
}
