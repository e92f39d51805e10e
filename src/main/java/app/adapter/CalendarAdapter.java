package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.visitor.favourite.InvitationCalendarFragment;

import com.ixririx.ioicommunity.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid laid out Sunday first. Each item is a "yyyy-MM-dd" string, and cells from the
 * neighbouring months are blanked and disabled.
 */
public class CalendarAdapter extends BaseAdapter {
	private Context context;

	private Calendar month;
	public GregorianCalendar pmonth; // calendar instance for previous month
	/**
	 * calendar instance for previous month for getting complete view
	 */
	public GregorianCalendar pmonthmaxset;
	int firstDay;
	int maxWeeknumber;
	int maxP;
	int calMaxP;
	int mnthlength;
	String itemvalue;
	DateFormat df;
	private ArrayList<String> pending;

	/**
	 * These lists are static, so every instance shares them. Each new adapter replaces them, and
	 * buildDays clears them.
	 */
	public static List<String> dates;
	public static List<String> sundays;
	String todayString;
	private GregorianCalendar today;
	private View todayView;
	private View selectedView;
	private String selectedDate;

	public CalendarAdapter(Context context, Calendar monthCal){
		dates = new ArrayList<String>();
		sundays = new ArrayList<>();
		month = monthCal;
		// The clone is taken before month is moved to day 1, so todayString keeps the day the
		// caller passed. The caller's calendar itself is changed by the set below.
		today = (GregorianCalendar)monthCal.clone();

		this.context = context;
		month.set(Calendar.DAY_OF_MONTH, 1);

		this.pending = new ArrayList<String>();
		// getView and isEnabled split these strings on "-" and read month and day by index, so the
		// pattern must keep year-month-day order.
		df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		todayString = df.format(today.getTime());

		buildDays();
	}

	private void styleCell(View view, String date){
		if(date.equals(todayString) || InvitationCalendarFragment.visitDates.contains(date)) {
			if(InvitationCalendarFragment.visitDates.contains(date)) {
				if (todayView != null)
					view.setBackgroundColor(Color.WHITE);
				todayView = view;
				TextView dateText = (TextView) view.findViewById(R.id.date);
				// -16777216 is 0xFF000000, the same opaque black as Color.BLACK.
				dateText.setTextColor(-16777216);
				view.setBackgroundResource(R.drawable.calendar_event_background);
			}

			// Checked after the visit-date branch so the today background wins when a date is
			// both.
			if(date.equals(todayString)){
				if(todayView != null)
					todayView.setBackgroundResource(R.drawable.calendar_normal_background);
				todayView = view;
				dateText.setTextColor(Color.WHITE);
				view.setBackgroundResource(R.drawable.calendar_today_background);
			}
		} else {
			TextView dateText = (TextView) view.findViewById(R.id.date);
			dateText.setTextColor(Color.BLACK);
			view.setBackgroundResource(R.drawable.calendar_normal_background);
		}

		// Runs last so Sunday text stays red over the colours chosen above.
		if(sundays.contains(date)){
			dateText.setTextColor(Color.RED);
		}
	}

	public View selectItem(View view, String date){
		// Restores the previous cell's normal styling so only one cell shows as selected.
		if(selectedView != null)
			styleCell(selectedView, selectedDate);

		selectedView = view;
		selectedDate = date;

		view.setBackgroundResource(R.drawable.calendar_selected_background);
		TextView dateText = (TextView)view.findViewById(R.id.date);
		dateText.setTextColor(Color.WHITE);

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
		// Leading zeros are stripped for display, so "05" shows as "5".
		String day = separatedTime[2].replaceFirst("^0*",""); // days
		// Only the month number is compared. The grid spans at most six weeks, so a cell with the
		// shown month's number is always in the shown year.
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
		// Returning false makes the grid ask isEnabled for each position, which keeps other-month
		// cells from being selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		String separatedTime = getItem(position).split("-")[1];
		String gridvalue = separatedTime.replaceFirst("^0*",""); // month part of the date, e.g. 12 from 2012-12-02
		return (Integer.parseInt(gridvalue) == (month.get(Calendar.MONTH) + 1));
	}

	TextView dateText;
	/**
	 * Prepares the dates shown in the grid, starting with the trailing days
	 * of the previous month, and collects the Sundays among them.
	 */
	public void buildDays() {
		// Clearing first lets a repeated call rebuild the grid instead of appending to it.
		pending.clear();
		dates.clear();
		sundays.clear();

		// prevMonthDay moves pmonth to day 1 of the previous month. firstDay counts Sunday as 1.
		// For a month starting Wednesday (4) after a 30-day month, calMaxP is 27 and the first
		// cell is the 29th.
		pmonth = (GregorianCalendar) month.clone();
		// month start day. ie; sun, mon, etc
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
		// finding number of weeks in current month.
		maxWeeknumber = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
		// allocating maximum row number for grid view.
		mnthlength = maxWeeknumber * 7;
		// previous month maximum day 31,30....
		maxP = prevMonthDay();
		// first day of the previous month shown in the grid
		calMaxP = maxP - (firstDay - 1);
		//previous month instance
		pmonthmaxset = (GregorianCalendar) pmonth.clone();
		// how many days are required form previous month
		pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP+2);
		//Traversing through the full calender view
		for (int n = 0; n < mnthlength; n++) {
			// Each step adds one day, so the calendar crosses into the shown month and the next
			// without extra handling.
			itemvalue = df.format(pmonthmaxset.getTime());
			// Sundays are recorded so styleCell can colour them red.
			if(pmonthmaxset.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				sundays.add(itemvalue);
			pmonthmaxset.add(GregorianCalendar.DATE, 1);
			dates.add(itemvalue);
		}

	}

	/**
	 * Returns the number of days in the previous month.
	 * @return
	 */
	private int prevMonthDay() {
		// January wraps to December of the year before. Otherwise only the month drops, and since
		// month sits on day 1 the change cannot roll into another month.
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			pmonth.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			pmonth.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}
		return pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
	}

}
