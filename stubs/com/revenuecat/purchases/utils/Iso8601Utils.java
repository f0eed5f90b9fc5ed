/* Stand-in for the RevenueCat SDK (not served here): parses the ISO 8601 dates of its backend. */
package com.revenuecat.purchases.utils;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class Iso8601Utils {
    private Iso8601Utils() {
    }

    public static Date parse(String date) {
        try {
            return Date.from(OffsetDateTime.parse(date).toInstant());
        } catch (DateTimeParseException e) {
            return Date.from(LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant());
        }
    }
}
