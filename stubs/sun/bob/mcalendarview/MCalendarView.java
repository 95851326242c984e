// Stand-in for the month calendar library (sun.bob.mcalendarview): a pager of month grids that
// starts at the current month, keeps its own marked days and reports month changes and day taps.
package sun.bob.mcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sun.bob.mcalendarview.adapters.CalendarAdapter;
import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.listeners.OnMonthChangeListener;
import sun.bob.mcalendarview.views.MonthView;
import sun.bob.mcalendarview.vo.DateData;
import sun.bob.mcalendarview.vo.MarkedDates;
import sun.bob.mcalendarview.vo.MonthWeekData;

public class MCalendarView extends ViewPager {
    private final MarkedDates markedDates = new MarkedDates();
    private OnMonthChangeListener monthChangeListener;
    private OnDateClickListener dateClickListener;
    private boolean title = true;

    public MCalendarView(Context context) {
        this(context, null);
    }

    public MCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new MonthPagerAdapter());
        setCurrentItem(MonthWeekData.CENTER);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (monthChangeListener != null) {
                    MonthWeekData month = new MonthWeekData(position);
                    monthChangeListener.onMonthChange(month.getYear(), month.getMonth());
                }
                requestLayout();
            }
        });
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        dateClickListener = listener;
    }

    public MarkedDates getMarkedDates() {
        return markedDates;
    }

    public void markDate(DateData date) {
        int i = markedDates.getAll().indexOf(date);
        if (i < 0) {
            markedDates.getAll().add(date);
        } else {
            markedDates.getAll().set(i, date);
        }
        refresh();
    }

    public void unMarkDate(DateData date) {
        markedDates.getAll().remove(date);
        refresh();
    }

    public void hasTitle(boolean hasTitle) {
        title = hasTitle;
        refresh();
    }

    public void measureCurrentView(int position) {
        requestLayout();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            if (page instanceof Page) {
                ((Page) page).title.setVisibility(title ? VISIBLE : GONE);
                ((BaseAdapter) ((Page) page).grid.getAdapter()).notifyDataSetChanged();
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) return;
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            if (page instanceof Page && ((Page) page).position == getCurrentItem()) {
                page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        page.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    private class Page extends LinearLayout {
        final int position;
        final TextView title;
        final MonthView grid;

        Page(int position) {
            super(MCalendarView.this.getContext());
            this.position = position;
            setOrientation(VERTICAL);
            MonthWeekData month = new MonthWeekData(position);
            Calendar c = Calendar.getInstance();
            c.set(month.getYear(), month.getMonth() - 1, 1);
            title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 16, 0, 16);
            title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(c.getTime()));
            title.setVisibility(MCalendarView.this.title ? VISIBLE : GONE);
            addView(title);
            LinearLayout weekdays = new LinearLayout(getContext());
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            for (int i = 0; i < 7; i++) {
                TextView letter = new TextView(getContext());
                letter.setGravity(Gravity.CENTER);
                letter.setTextColor(0xFF999999);
                letter.setText(String.format(Locale.getDefault(), "%ta", c).substring(0, 1));
                weekdays.addView(letter, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            addView(weekdays);
            grid = new MonthView(getContext());
            grid.setAdapter(new CalendarAdapter(getContext(), 0, month.getData()));
            grid.setOnItemClickListener((parent, view, pos, id) -> {
                if (dateClickListener != null) {
                    DateData d = month.getData().get(pos).getDate();
                    dateClickListener.onDateClick(view, new DateData(d.getYear(), d.getMonth(), d.getDay()));
                }
            });
            addView(grid);
        }
    }

    private class MonthPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return MonthWeekData.CENTER * 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Page page = new Page(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
