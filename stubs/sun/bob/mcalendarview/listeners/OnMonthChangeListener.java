// Stand-in for the month calendar library (sun.bob.mcalendarview): told when the shown month changes.
package sun.bob.mcalendarview.listeners;

public abstract class OnMonthChangeListener {
    public abstract void onMonthChange(int year, int month);
}
