// Stand-in for the month calendar library (sun.bob.mcalendarview): a day (1-based month) and its mark.
package sun.bob.mcalendarview.vo;

public class DateData {
    private final int year;
    private final int month;
    private final int day;
    // Every mark style is drawn as a filled circle, so only the colour is kept.
    private int markColor = 0xFF4A90E2;

    public DateData(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public DateData setMarkStyle(int style, int color) {
        markColor = color;
        return this;
    }

    public int getMarkColor() {
        return markColor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateData)) return false;
        DateData d = (DateData) o;
        return year == d.year && month == d.month && day == d.day;
    }

    @Override
    public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }
}
