/*
 * Displays one month by building a CalendarCustomAdapter from that month's week data and the given
 * cell and mark views.
 */
package co.beldaro.liahona.calendar;

import android.content.Context;
import android.util.AttributeSet;

import sun.bob.mcalendarview.views.MonthView;
import sun.bob.mcalendarview.vo.MonthWeekData;

public class MonthViewCustom extends MonthView {
    private MonthWeekData monthWeekData;
    private CalendarCustomAdapter adapter;

    public MonthViewCustom(Context context) {
        super(context);
        this.setVerticalScrollBarEnabled(false);
    }

    public MonthViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call makes new week data and a new adapter for the month. The week data is built first
     * because the adapter is fed from monthWeekData.getData().
     */
    public void initMonthAdapter(int month, int cellView, int markView) {
        getMonthWeekData(month);
        adapter = new CalendarCustomAdapter(month, getContext(),
                1,
                monthWeekData.getData())
                .setCellViews(cellView, markView);
        setAdapter(adapter);
    }

    /**
     * Sets the field instead of returning a value, so it must run before initMonthAdapter reads
     * monthWeekData.
     */
    private void getMonthWeekData (int month) {
        monthWeekData = new MonthWeekData(month);
    }

}
