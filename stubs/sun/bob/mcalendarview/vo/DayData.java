// Stand-in for the month calendar library (sun.bob.mcalendarview): one cell of a month grid.
package sun.bob.mcalendarview.vo;

public class DayData {
    private final DateData date;
    private final boolean inMonth;

    public DayData(DateData date, boolean inMonth) {
        this.date = date;
        this.inMonth = inMonth;
    }

    public DateData getDate() {
        return date;
    }

    public boolean isInMonth() {
        return inMonth;
    }
}
