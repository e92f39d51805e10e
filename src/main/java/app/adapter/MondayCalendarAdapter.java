/*
 * Builds a Monday-first month grid for a GridView-style view and styles each cell. buildDays fills
 * the static lists dates (every cell as "yyyy-MM-dd", starting with the previous month's trailing
 * days) and sundays, and getView reads those lists by position. In getView, cells outside the
 * displayed month are made transparent and disabled, while in-month cells go through styleCell,
 * which checks todayString and CalendarFragment.eventDates. selectItem highlights a tapped cell
 * and uses styleCell to restore the cell selected before it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.visitor.favourite.CalendarFragment;

import com.ixririx.ioicommunity.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MondayCalendarAdapter extends BaseAdapter {
	private Context context;

	private Calendar month;
	public GregorianCalendar pmonth; // calendar instance for previous month
	/**
	 * calendar instance for previous month for getting complete view
	 */
	public GregorianCalendar pmonthmaxset;
	private GregorianCalendar today;
	int firstWeekday;
	int weekCount;
	int prevMonthDays;
	int cellCount;
	int startDay;
	String currentDate;
	DateFormat dateFormat;
	private ArrayList<String> pending;

	/**
	 * Static lists are shared by every instance, and each constructor replaces them, so the newest
	 * adapter owns the contents.
	 */
	public static List<String> dates;
	public static List<String> sundays;
	String todayString;
	private View selectedView;
	private String selectedDate;
	private TextView dateText;

	public MondayCalendarAdapter(Context context, Calendar monthCal){
		dates = new ArrayList<String>();
		sundays = new ArrayList<>();
		month = monthCal;
		// today is cloned before the next steps set the day to 1, so it keeps the caller's
		// original day; month is the caller's own object, so the caller's calendar is moved to day
		// 1 too.
		today = (GregorianCalendar)monthCal.clone();

		this.context = context;
		month.set(Calendar.DAY_OF_MONTH, 1);

		pending = new ArrayList<String>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		todayString = dateFormat.format(today.getTime());

		buildDays();
	}

	/**
	 * Event dates are styled first and today second, so a date that is both gets the today look;
	 * the Sunday check runs last and turns the text red over either. The today and Sunday branches
	 * write to the dateText field, which getView sets just before calling here.
	 */
	private void styleCell(View view, String date){
		if(date.equals(todayString) || CalendarFragment.eventDates.contains(date)) {

			if(CalendarFragment.eventDates.contains(date)) {
				TextView dateText = (TextView) view.findViewById(R.id.date);
				dateText.setTextColor(-16777216);
				view.setBackgroundResource(R.drawable.calendar_event_background);
			}

			if(date.equals(todayString)){
				dateText.setTextColor(Color.WHITE);
				view.setBackgroundResource(R.drawable.calendar_today_background);
			}
		} else {
			TextView dateText = (TextView) view.findViewById(R.id.date);
			dateText.setTextColor(Color.BLACK);
			view.setBackgroundResource(R.drawable.calendar_normal_background);
		}

		if(sundays.contains(date)){
			dateText.setTextColor(Color.RED);
		}
	}

	/**
	 * The previously selected cell is restyled with its own stored date before the new cell takes
	 * the selected background.
	 */
	public View selectItem(View view, String date){
		if(selectedView != null)
			styleCell(selectedView, selectedDate);

		selectedView = view;
		selectedDate = date;

		view.setBackgroundResource(R.drawable.calendar_selected_background);
		((TextView)view.findViewById(R.id.date)).setTextColor(Color.WHITE);

		return view;
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public String getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.calendar_item, null);
		}

		String date = getItem(position);

		// find text view and set date
		dateText = (TextView) row.findViewById(R.id.date);
		String[] separatedTime = date.split("-");
		String gridvalue = separatedTime[1].replaceFirst("^0*",""); // month
		String day = separatedTime[2].replaceFirst("^0*",""); // days
		// Any month number other than the displayed one marks a leading or trailing cell, which is
		// hidden and disabled rather than removed, so grid positions stay aligned with dates.
		if ((Integer.parseInt(gridvalue) > (month.get(Calendar.MONTH) + 1))
				|| (Integer.parseInt(gridvalue) < (month.get(Calendar.MONTH) + 1))) {
			dateText.setTextColor(Color.TRANSPARENT);
			row.setBackgroundColor(Color.TRANSPARENT);
			dateText.setClickable(false);
			dateText.setFocusable(false);
			dateText.setEnabled(false);
		} else {
				dateText.setTextColor(Color.BLACK);
				styleCell(row, date);
		}

		dateText.setText(day);

		if (date.length() == 1) {
			date = "0" + date;
		}
		String monthStr = "" + (month.get(Calendar.MONTH) + 1);
		if (monthStr.length() == 1) {
			monthStr = "0" + monthStr;
		}

		return row;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		String separatedTime = getItem(position).split("-")[1];
		String gridvalue = separatedTime.replaceFirst("^0*",""); // month part of the date, e.g. 12 from 2012-12-02
		return (Integer.parseInt(gridvalue) == (month.get(Calendar.MONTH) + 1));
	}

	public void buildDays() {
		pending.clear();
		dates.clear();
		sundays.clear();

		pmonth = (GregorianCalendar) month.clone();
		// month Start day. ie; sun, mon, etc
		firstWeekday = month.get(GregorianCalendar.DAY_OF_WEEK);

		// convert to a Monday-based weekday (Monday = 1 ... Sunday = 7)
		switch (firstWeekday){
			// Maps Calendar constants (Sunday = 1) to a Monday-first index, so firstWeekday - 1 is
			// the number of leading cells from the previous month.
			case Calendar.SUNDAY:
				firstWeekday = 7;
				break;

			case Calendar.MONDAY:
				firstWeekday = 1;
				break;

			case Calendar.TUESDAY:
				firstWeekday = 2;
				break;

			case Calendar.WEDNESDAY:
				firstWeekday = 3;
				break;

			case Calendar.THURSDAY:
				firstWeekday = 4;
				break;

			case Calendar.FRIDAY:
				firstWeekday = 5;
				break;

			case Calendar.SATURDAY:
				firstWeekday = 6;
				break;
		}

		// finding number of weeks in current month.
		weekCount = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
		// A month starting on Sunday needs six leading cells. Example: a 31-day month starting
		// Sunday needs 6 + 31 = 37 cells, more than five rows (35), so it gets six rows (42).
		if(firstWeekday == 7 && weekCount == 5)
			weekCount = 6;

		// allocating maximum row number for grid view.
		cellCount = weekCount * 7;

		// previous month maximum day 31,30....
		prevMonthDays = previousMonthLength();

		// first day of the previous month shown in the grid
		startDay = prevMonthDays - (firstWeekday - 1);

		//previous month instance
		pmonthmaxset = (GregorianCalendar) pmonth.clone();

		// how many days are required form previous month
		pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, startDay+1);

		//Traversing through the full calender view
		for (int n = 0; n < cellCount; n++) {
			currentDate = dateFormat.format(pmonthmaxset.getTime());
			if(pmonthmaxset.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				sundays.add(currentDate);
			// add rolls across month and year ends, so the loop runs from the previous month into
			// the current and next months.
			pmonthmaxset.add(GregorianCalendar.DATE, 1);
			dates.add(currentDate);
		}

	}

	/**
	 * Returns the number of days in the previous month.
	 * @return
	 */
	private int previousMonthLength() {
		// For January, pmonth jumps to December of the prior year; otherwise it moves back one
		// month. pmonth was cloned at day 1, so it never overflows into a shorter month.
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			pmonth.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			pmonth.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}
		return pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
	}

}
