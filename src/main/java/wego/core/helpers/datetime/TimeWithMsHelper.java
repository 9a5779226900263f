/*
 * Shared Joda-Time formatter for date-time text to millisecond precision; Joda formatters are
 * immutable and thread-safe.
 */
package wego.core.helpers.datetime;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeWithMsHelper {

    public static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
}
