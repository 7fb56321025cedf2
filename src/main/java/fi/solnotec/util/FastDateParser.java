/*
 * Parses date strings by a format pattern that the constructor compiles into a sequence of field
 * parsers, one per run of a recognized format letter. parse hands each parser the string and the
 * position where the previous parser stopped. Each parser finds its token, stores the value in the
 * shared year-to-calendar fields, and reports how many characters it consumed. parse then
 * range-checks the time fields and builds a Date with a Calendar cached per time zone ID.
 */
package fi.solnotec.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FastDateParser {
    //--------------------------------------------------
    //  TYPE DEFINITIONS
    //--------------------------------------------------
    private abstract class FieldParser {
        protected int from = -1;
        protected int to = -1;

        /**
         * Locates the next space-separated token at or after start: from is its first non-space
         * character and to is the next space or the string end. When only spaces remain, from
         * stays -1, which every caller treats as failure.
         */
        protected void findWord(String str, int start) {
            from = -1;
            to = -1;

            char character;
            for(int i=start; i<str.length(); i++) {
                character = str.charAt(i);
                if (from == -1) {
                    if(character != ' ') {
                        from = i;
                    }
                } else if (to == -1) {
                    if(character == ' ') {
                        to = i;
                        return;
                    }
                }
            }
            if (from != str.length()) {
                to = str.length();
            } else {
                from = -1;
                to = -1;
            }
        }

        /**
         * Same scan as findWord, but for a run of ASCII digits, so a non-digit separator such as
         * ':' is skipped before the run and also ends it. For "12:30" from 0, the hour gets 0..2,
         * and the next scan from 2 skips ':' and finds 3..5.
         */
        protected void findRange(String str, int start) {
            from = -1;
            to = -1;

            char character;
            for(int i=start; i<str.length(); i++) {
                character = str.charAt(i);
                if (from == -1) {
                    if(character >= '0' && character <= '9') {
                        from = i;
                    }
                } else if (to == -1) {
                    if (character < '0' || character > '9') {
                        to = i;
                        return;
                    }
                }
            }
            if (from != str.length()) {
                to = str.length();
            } else {
                from = -1;
                to = -1;
            }
        }

        /**
         * Implementations return the number of characters consumed from start, counting any
         * skipped leading characters, or -1 when no token is found.
         */
        abstract int parseField(String str, int start);
    }
    private class YearParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findRange(str, start);
            if (from != -1 && to != -1) {
                // Integer.parseInt throws on a digit run too long for an int; parse catches that
                // and returns null.
                year = Integer.parseInt(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class MonthParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findWord(str, start);
            if (from != -1 && to != -1) {
                // Month names map to zero-based indexes, as Calendar expects. An unknown name
                // yields null, and unboxing it throws, which parse turns into a null result.
                month = mMonthNames.get(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class DayParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findRange(str, start);
            if (from != -1 && to != -1) {
                day = Integer.parseInt(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class HourParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findRange(str, start);
            if (from != -1 && to != -1) {
                hour = Integer.parseInt(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class MinuteParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findRange(str, start);
            if (from != -1 && to != -1) {
                minute = Integer.parseInt(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class SecondParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findRange(str, start);
            if (from != -1 && to != -1) {
                second = Integer.parseInt(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class TimeZoneParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findWord(str, start);
            if (from != -1 && to != -1) {
                // The whole token is used as a time zone ID, and its Calendar is the one used to
                // build the final date.
                calendar = getFastDateParser(str.substring(from, to));
            } else {
                return -1;
            }
            return to - start;
        }
    }
    private class IgnoreWordParser extends FieldParser {
        @Override
        public int parseField(String str, int start) {
            findWord(str, start);
            if (from != -1 && to != -1) {
                // Consumes one word and stores nothing.
                return to - start;
            } else {
                return -1;
            }
        }
    }

    //--------------------------------------------------
    //  MEMBER FIELDS
    //--------------------------------------------------
    private String mFormat;
    private Locale mLocale;
    /**
     * Built once in the constructor, in the order the letters appear in the format string.
     */
    private FieldParser[] mFieldParsers = null;
    /**
     * One Calendar per time zone ID, reused across parse calls.
     */
    private HashMap<String, Calendar> mCalendars = new HashMap<String, Calendar>();

    /**
     * Maps each localized standalone short month name to its zero-based month index. It is filled
     * only when the format contains "LLL".
     */
    private HashMap<String, Integer> mMonthNames = new HashMap<String, Integer>();

    //--------------------------------------------------
    //  TEMPORARY FIELDS
    //--------------------------------------------------
    private int year;
    /**
     * These values, together with year, are written by the field parsers and read by parse. They
     * are not cleared between calls.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private Calendar calendar;

    //--------------------------------------------------
    //  CONSTRUCTOR
    //--------------------------------------------------
    /**
     *
     * @param format is the format in which dates are presented.
     *               Currently following characters are recognized:<br>
     *               'y' for year<br>
     *               'L' for month<br>
     *               'd' for day of month<br>
     *               'H' for hour<br>
     *               'm' for minute<br>
     *               's' for second<br>
     *               'Z' for time zone<br>
     *               'E' for ignore this field<br>
     */
    public FastDateParser(String format, Locale locale) {
        mFormat = format;
        mLocale = locale;
        //  Collect all month names
        if (format.contains("LLL")) {
            //  Prepare date formatter and date
            SimpleDateFormat formatter = new SimpleDateFormat("LLL", locale);
            Calendar calendar = new GregorianCalendar(locale);
            //  Collect names for all twelve months
            for (int i = 0; i< 12; i++) {
                // Day 10 of 2010 is only a fixed date inside month i, so the formatter can produce
                // that month's name.
                calendar.set(2010, i, 10);
                mMonthNames.put(formatter.format(calendar.getTime()), i);
            }
        }
        //  Prepare for field parsers
        List<FieldParser> fieldParsers = new ArrayList<FieldParser>();
        //  Determine the format from string and add corresponding parsers
        char previousCharacter = 0;
        char character;
        for (int i=0, end = format.length(); i<end; i++) {
            character = format.charAt(i);
            // Repeated letters collapse into one parser, so "yyyy" yields a single YearParser.
            // Spaces leave previousCharacter unchanged. Other unrecognized characters add no
            // parser but do update it, so "HH:mm:ss" yields hour, minute and second parsers.
            if (previousCharacter != character && character != ' ') {
                if (character == 'y') {
                    fieldParsers.add(new YearParser());
                } else if (character == 'L') {
                    fieldParsers.add(new MonthParser());
                } else if (character == 'd') {
                    fieldParsers.add(new DayParser());
                } else if (character == 'H') {
                    fieldParsers.add(new HourParser());
                } else if (character == 'm') {
                    fieldParsers.add(new MinuteParser());
                } else if (character == 's') {
                    fieldParsers.add(new SecondParser());
                } else if (character == 'Z') {
                    fieldParsers.add(new TimeZoneParser());
                } else if (character == 'E') {
                    fieldParsers.add(new IgnoreWordParser());
                }
                previousCharacter = character;
            }
        }
        //  Set format fields from the list
        mFieldParsers = fieldParsers.toArray(new FieldParser[fieldParsers.size()]);
    }

    //--------------------------------------------------
    //  PUBLIC METHODS
    //--------------------------------------------------
    public String getFormat() {
        return mFormat;
    }
    public Locale getLocale() {
        return mLocale;
    }
    public boolean isValid() {
        // Reports false when the format lacks "LLL", because month names are then never collected.
        if (    mFieldParsers != null &&
                mFieldParsers.length > 0 &&
                mMonthNames != null &&
                mMonthNames.size() >= 12) {
            return true;
        }
        return false;
    }
    protected Calendar getFastDateParser(String timeZoneId) {
        Calendar calendar = mCalendars.get(timeZoneId);
        if (calendar == null) {
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so an
            // unknown zone name still produces a Calendar.
            calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId), Locale.US);
            mCalendars.put(timeZoneId, calendar);
        }
        return calendar;
    }

    public Date parse(String str) {
        Date date = null;
        if (str != null && str.length() != 0) {
            try {
                int start = 0;
                int used;
                //  Parse out all fields using parsers
                for (FieldParser parser : mFieldParsers) {
                    // Each parser starts where the previous token ended, so fields must appear in
                    // the string in the same order as in the format.
                    used = parser.parseField(str, start);
                    if (used >= 0) {
                        start += used;
                    } else {
                        //  Failed to parse a field
                        return null;
                    }
                }
                //  Confirm that all fields are valid
                if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59 || hour < 0 || hour > 23) {
                    //  One or more fields had invalid value
                    return null;
                }
                //  Use time zone from this computer if one has not been set
                TimeZone timeZone = TimeZone.getDefault();
                // Applies only when no Z field has set calendar.
                if (calendar == null && timeZone != null) {
                    calendar = getFastDateParser(TimeZone.getDefault().getID());
                }
                //  Validate a date in a determined time zone
                calendar.clear();
                // The clear() just above resets milliseconds and every field not set here, so the
                // Date carries no leftover values from an earlier parse.
                calendar.set(year, month, day, hour, minute, second);

                date = calendar.getTime();
            } catch (Exception e) {
                // Failures from the field parsers or the calendar land here, so bad input gives
                // null rather than an exception.
                date = null;
            }
        }
        return date;
    }
}
