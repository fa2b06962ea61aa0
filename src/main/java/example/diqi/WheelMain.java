/*
 * Builds a date-and-time picker from five wheel views found in a supplied layout and reads the
 * chosen values back as strings or numbers. initDateTimePicker must run before any getter. It
 * fills each wheel with a numeric range, sets the starting item, and attaches listeners that
 * resize the day wheel whenever the year or month changes. The year wheel shows two-digit years
 * from the static START_YEAR to END_YEAR, and those bounds are shared by every instance, so item
 * index plus START_YEAR gives the year. getDate, getGelinTime and getDefouseGelinTime shift local
 * time to UTC by the default zone's raw offset.
 */
package example.diqi;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import com.valsavia.XlwLibrary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 
 * 滚轮控件初始化
 *
 */
public class WheelMain
{
	
	/**
	 * 2014 - 2099
	 */
	private static int START_YEAR = 14, END_YEAR = 99;
	
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	/**
	 * Must be set before initDateTimePicker, which derives the text size from it. For example,
	 * 1920 gives (1920/100)*3 = 57, and an unset 0 gives a size of 0.
	 */
	public int screenheight;
	private boolean hasSelectTime;
	/**
	 * Layout root that is searched for the wheels with ids year, month, day, hour and min.
	 */
	private View view;
	
	public View getView()
	{
		return view;
	}
	
	public void setView(View view)
	{
		this.view = view;
	}
	
	public static int getSTART_YEAR()
	{
		return START_YEAR;
	}
	
	/**
	 * START_YEAR is read again by the listeners and getters, so changing it after
	 * initDateTimePicker shifts the years they compute away from the ones the wheel already shows.
	 */
	public static void setSTART_YEAR(int sTART_YEAR)
	{
		START_YEAR = sTART_YEAR;
	}
	
	public static int getEND_YEAR()
	{
		return END_YEAR;
	}
	
	public static void setEND_YEAR(int eND_YEAR)
	{
		END_YEAR = eND_YEAR;
	}
	
	public WheelMain(View view)
	{
		this.view = view;
		hasSelectTime = false;
		setView(view);
	}
	
	public WheelMain(View view, boolean hasSelectTime)
	{
		this.view = view;
		this.hasSelectTime = hasSelectTime;
		setView(view);
	}
	
	public void initDateTimePicker(int year, int month, int day)
	{
		initDateTimePicker(year, month, day, 00, 00);
	}
	
	/**
	 * month is zero-based (0 = January) and day is one-based, so (2024, 1, 29) selects 29
	 * February. A year of 0 hides the three date wheels and skips their setup.
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m)
	{
		// 添加大小月月份并将其转换为list,方便之后的判断
		String[] months_big ={"1", "3", "5", "7", "8", "10", "12"};
		String[] months_little ={"4", "6", "9", "11"};
		
		// Month numbers are compared as strings, so month+1 is turned into text before each
		// lookup.
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		
		// 当前年
		wv_year = view.findViewById(R.id.year);
		wv_month = view.findViewById(R.id.month);
		wv_day = view.findViewById(R.id.day);
		if (year == 0)// 对时年
		{
			wv_year.setVisibility(View.GONE);
			wv_month.setVisibility(View.GONE);
			wv_day.setVisibility(View.GONE);
		} else
		{
			// For example, 2024 gives 24, which with START_YEAR 14 becomes item 10.
			int twoDigitYear = year-2000;
			wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));// 设置"年"的显示数据
			wv_year.setCyclic(true);// 可循环滚动
			wv_year.setLabel(XlwLibrary.getContextString(R.string.time_Y));
			wv_year.setCurrentItem(twoDigitYear-START_YEAR);// 初始化时显示的数据
			
			wv_month.setAdapter(new NumericWheelAdapter(1, 12));
			wv_month.setCyclic(true);
			wv_month.setLabel(XlwLibrary.getContextString(R.string.time_M));
			wv_month.setCurrentItem(month);
			
			// The day wheel's length is chosen from month+1: 31 for months in the big list, 30 for
			// the little list, and otherwise February. February gets 29 days when the two-digit
			// year passes the leap test, e.g. 24 % 4 == 0 and 24 % 100 != 0.
			wv_day.setCyclic(true);
			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(month+1)))
			{
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month+1)))
			{
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else
			{
				// 闰年
				if (((twoDigitYear)%4 == 0 && (twoDigitYear)%100 != 0) || (twoDigitYear)%400 == 0)
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
				else
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
			wv_day.setLabel(XlwLibrary.getContextString(R.string.time_D));
			// Items start at 0 while day is one-based.
			wv_day.setCurrentItem(day-1);
			
			// 添加"年"监听
			OnWheelChangedListener wheelListener_year = new OnWheelChangedListener()
			{
				
				public void onChanged(WheelView wheel, int oldValue, int newValue)
				{
					// The new index becomes a two-digit year, and the day wheel is rebuilt for the
					// month currently shown. Picking 25 while February is shown gives 28 days.
					int year_num = newValue+START_YEAR;
					// 判断大小月及是否闰年,用来确定"日"的数据
					if (list_big.contains(String.valueOf(wv_month.getCurrentItem()+1)))
					{
						wv_day.setAdapter(new NumericWheelAdapter(1, 31));
					} else if (list_little.contains(String.valueOf(wv_month.getCurrentItem()+1)))
					{
						wv_day.setAdapter(new NumericWheelAdapter(1, 30));
					} else
					{
						if ((year_num%4 == 0 && year_num%100 != 0) || year_num%400 == 0)
							wv_day.setAdapter(new NumericWheelAdapter(1, 29));
						else
							wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			};
			// 添加"月"监听
			OnWheelChangedListener wheelListener_month = new OnWheelChangedListener()
			{
				
				public void onChanged(WheelView wheel, int oldValue, int newValue)
				{
					// The year wheel's current value decides February's length, so February with
					// 24 selected gives 29 days.
					int month_num = newValue+1;
					// 判断大小月及是否闰年,用来确定"日"的数据
					if (list_big.contains(String.valueOf(month_num)))
					{
						wv_day.setAdapter(new NumericWheelAdapter(1, 31));
					} else if (list_little.contains(String.valueOf(month_num)))
					{
						wv_day.setAdapter(new NumericWheelAdapter(1, 30));
					} else
					{
						if (((wv_year.getCurrentItem()+START_YEAR)%4 == 0 && (wv_year.getCurrentItem()+START_YEAR)%100 != 0)
								|| (wv_year.getCurrentItem()+START_YEAR)%400 == 0)
						{
							wv_day.setAdapter(new NumericWheelAdapter(1, 29));
						} else
						{
							wv_day.setAdapter(new NumericWheelAdapter(1, 28));
						}
					}
				}
				
			};
			wv_year.addChangingListener(wheelListener_year);
			wv_month.addChangingListener(wheelListener_month);
		}
		
		// Whatever the constructor stored, the flag is true from here on, so the hour and minute
		// wheels are shown and the smaller text factor of 3 is used.
		hasSelectTime = true;
		wv_hours = view.findViewById(R.id.hour);
		wv_mins = view.findViewById(R.id.min);
		if (hasSelectTime)
		{
			wv_hours.setVisibility(View.VISIBLE);
			wv_mins.setVisibility(View.VISIBLE);
			wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
			wv_hours.setCyclic(true);
			wv_hours.setLabel(XlwLibrary.getContextString(R.string.time_H));
			wv_hours.setCurrentItem(h);
			
			wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
			wv_mins.setCyclic(true);
			wv_mins.setLabel(XlwLibrary.getContextString(R.string.time_m));
			wv_mins.setCurrentItem(m);
		} else
		{
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
		int textSize;
		if (hasSelectTime)
			textSize = (screenheight/100)*3;
		else
			textSize = (screenheight/100)*4;
		// The size is written to all five wheels, including any hidden above.
		wv_day.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getDate()
	{
		StringBuffer sb = new StringBuffer();
		
		String syear = "" + (wv_year.getCurrentItem()+START_YEAR);
		String smouth;
		if ((wv_month.getCurrentItem()+1) < 10)
			smouth = "0" + (wv_month.getCurrentItem()+1);
		else
			smouth = "" + (wv_month.getCurrentItem()+1);
		String sday;
		if ((wv_day.getCurrentItem()+1) < 10)
			sday = "0" + (wv_day.getCurrentItem()+1);
		else
			sday = "" + (wv_day.getCurrentItem()+1);
		String shour;
		if (wv_hours.getCurrentItem() < 10)
			shour = "0" + wv_hours.getCurrentItem();
		else
			shour = "" + wv_hours.getCurrentItem();
		String smin;
		if (wv_mins.getCurrentItem() < 10)
			smin = "0" + wv_mins.getCurrentItem();
		else
			smin = "" + wv_mins.getCurrentItem();
		// Builds yy-MM-dd HH:mm:00 from zero-padded parts. Items 10, 1, 8, 7 and 5 with START_YEAR
		// 14 give 24-02-09 07:05:00.
		sb.append(syear).append("-").append(smouth).append("-").append(sday).append(" ").append(shour).append(":")
				.append(smin).append(":").append("00");
		// The string is shifted back by the raw zone offset and reformatted as yyMMdd. In UTC+8
		// the example becomes 23:05 on the 8th and returns 240208.
		Date gelindate = WheelMain.getGreenwichTime(sb.toString());
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
		return formatter.format(gelindate);
	}
	
	public String getTime()
	{
		StringBuffer sb = new StringBuffer();
		String shour;
		if (wv_hours.getCurrentItem() < 10)
			shour = "0" + wv_hours.getCurrentItem();
		else
			shour = "" + wv_hours.getCurrentItem();
		String smin;
		if (wv_mins.getCurrentItem() < 10)
			smin = "0" + wv_mins.getCurrentItem();
		else
			smin = "" + wv_mins.getCurrentItem();
		// Local hour and minute, zero-padded: 7 and 5 give 07:05.
		sb.append(shour).append(":").append(smin);
		return sb.toString();
	}
	
	public String getGelinTime()
	{
		StringBuffer sb = new StringBuffer();
		int h = wv_hours.getCurrentItem();
		int m = wv_mins.getCurrentItem();
		
		// Only whole hours of the raw offset are used: UTC+8 gives 8, and an offset of 5.5 hours
		// gives 5 because of the integer division.
		int offh = (int)(TimeZone.getDefault().getRawOffset()/(1000*60*60L));
		h -= offh;
		// The hour wraps back into 0..23. For example, 03:15 in UTC+8 gives -5 + 24 = 19 and
		// returns 191500, with no separators and seconds fixed at 00.
		if (h < 0)
		{
			h += 24;
		} else if (h >= 24)
		{
			h -= 24;
		}
		String shour;
		if (h < 10)
			shour = "0" + h;
		else
			shour = "" + h;
		String smin;
		if (m < 10)
			smin = "0" + m;
		else
			smin = "" + m;
		sb.append(shour).append(smin).append("00");
		Log.e("getGelinTime", sb.toString());
		return sb.toString();
	}
	
	// 默认
	public static String getDefouseGelinTime()
	{
		StringBuffer sb = new StringBuffer();
		int h = 0;
		int m = 0;
		
		int offh = (int)(TimeZone.getDefault().getRawOffset()/(1000*60*60L));
		h -= offh;
		// Converts local midnight to a UTC hour; only the negative case wraps because the hour
		// starts at 0. UTC+8 gives 16 and UTC-5 gives 5, returning 160000 or 050000.
		if (h < 0)
		{
			h += 24;
		}
		String shour;
		if (h < 10)
			shour = "0" + h;
		else
			shour = "" + h;
		String smin;
		if (m < 10)
			smin = "0" + m;
		else
			smin = "" + m;
		sb.append(shour).append(smin).append("00");
		Log.e("getGelinTime", sb.toString());
		return sb.toString();
	}
	
	public int getY()
	{
		// Returns the two-digit year, e.g. 24 rather than 2024.
		return wv_year.getCurrentItem()+START_YEAR;
	}
	
	public int getM()
	{
		return wv_month.getCurrentItem()+1;
	}
	
	public int getD()
	{
		return wv_day.getCurrentItem()+1;
	}
	
	public int getHours()
	{
		return wv_hours.getCurrentItem();
	}
	
	public int getMin()
	{
		return wv_mins.getCurrentItem();
	}
	
	/**
	 * 本地时间向格林尼治时间(世界标准时间)的转换
	 * 
	 * @param dateString
	 *            日期字符串
	 * @return 格林尼治时间,解析失败时为null
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date getGreenwichTime(String dateString)
	{
		Date time = null;
		try
		{
			// SimpleDateFormat places two-digit years within 80 years before and 20 years after
			// the current time.
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
			Date day = sdf.parse(dateString);
			Calendar cal = Calendar.getInstance();
			// getRawOffset leaves out daylight saving, so during daylight time the result differs
			// from UTC by that extra amount.
			long offset = TimeZone.getDefault().getRawOffset();
			cal.setTimeInMillis(day.getTime()-offset);
			time = cal.getTime();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return time;
	}
	
}
