// Stand-in for the month calendar library (sun.bob.mcalendarview): builds the day cells of a month
// grid, drawing a filled circle in the mark colour behind marked days.
package sun.bob.mcalendarview.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.vo.DateData;
import sun.bob.mcalendarview.vo.DayData;

public class CalendarAdapter extends ArrayAdapter<DayData> {
    private int cellView;
    private int markView;

    public CalendarAdapter(Context context, int resource, ArrayList<DayData> data) {
        super(context, resource, data);
    }

    // A layout must be a TextView or hold one with id android.R.id.text1; 0 or -1 means built in.
    public CalendarAdapter setCellViews(int cellView, int markView) {
        this.cellView = cellView;
        this.markView = markView;
        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayData day = getItem(position);
        DateData mark = null;
        for (ViewParent p = parent; p != null && mark == null; p = p.getParent()) {
            if (p instanceof MCalendarView) {
                mark = ((MCalendarView) p).getMarkedDates().find(day.getDate());
            }
        }
        float dp = getContext().getResources().getDisplayMetrics().density;
        int layout = mark == null ? cellView : markView;
        View view;
        TextView text;
        if (layout > 0) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            text = view instanceof TextView ? (TextView) view
                    : (TextView) view.findViewById(android.R.id.text1);
        } else {
            text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * dp)));
            view = text;
        }
        text.setText(String.valueOf(day.getDate().getDay()));
        int textColor = day.isInMonth() ? 0xFF333333 : 0xFFBBBBBB;
        Drawable background = null;
        if (mark != null) {
            int color = mark.getMarkColor();
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            LayerDrawable layers = new LayerDrawable(new Drawable[] {dot});
            layers.setLayerGravity(0, Gravity.CENTER);
            layers.setLayerSize(0, (int) (34 * dp), (int) (34 * dp));
            background = layers;
            double light = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                    + 0.114 * Color.blue(color);
            if (light < 140) {
                textColor = Color.WHITE;
            } else if (!day.isInMonth()) {
                textColor = 0xFF777777;
            }
        }
        text.setBackground(background);
        text.setTextColor(textColor);
        return view;
    }
}
