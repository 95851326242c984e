// Stand-in for the month calendar library (sun.bob.mcalendarview): the marked days of one calendar.
package sun.bob.mcalendarview.vo;

import java.util.ArrayList;

public class MarkedDates {
    private final ArrayList<DateData> all = new ArrayList<>();

    public ArrayList<DateData> getAll() {
        return all;
    }

    public DateData find(DateData date) {
        int i = all.indexOf(date);
        return i < 0 ? null : all.get(i);
    }
}
