/*
 * Wraps the calendar library's CalendarAdapter. The month argument isn't passed on, and
 * setCellViews is overridden only so that it returns this subtype for chained calls.
 */
package co.beldaro.liahona.calendar;

import android.content.Context;

import java.util.ArrayList;

import sun.bob.mcalendarview.adapters.CalendarAdapter;
import sun.bob.mcalendarview.vo.DayData;

public class CalendarCustomAdapter extends CalendarAdapter {
    public CalendarCustomAdapter(int month, Context context, int resource, ArrayList<DayData> data) {
        super(context, resource, data);
    }

    @Override
    public CalendarCustomAdapter setCellViews(int cellView, int markView) {
        super.setCellViews(cellView, markView);
        return this;
    }
}
