// Stand-in for the month calendar library (sun.bob.mcalendarview): the month at a pager position
// (CENTER is the current month) and its grid of whole weeks, Sunday first.
package sun.bob.mcalendarview.vo;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthWeekData {
    public static final int CENTER = 500;

    private final int year;
    private final int month;
    private final ArrayList<DayData> data = new ArrayList<>();

    public MonthWeekData(int pagePosition) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, pagePosition - CENTER);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        do {
            for (int i = 0; i < 7; i++) {
                int m = c.get(Calendar.MONTH) + 1;
                data.add(new DayData(new DateData(c.get(Calendar.YEAR), m,
                        c.get(Calendar.DAY_OF_MONTH)), m == month));
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        } while (c.get(Calendar.MONTH) + 1 == month);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public ArrayList<DayData> getData() {
        return data;
    }
}
