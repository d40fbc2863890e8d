/*
 * Carries the schedule settings of a regular payment on top of the ordinary PaymentContext fields.
 * These are the repeat type, time of day, calendar fields, start and end dates, explicit days,
 * repeat count, end type and the managed flag. Each field is a plain getter and setter pair with
 * no validation and no cross-checks between fields, so whatever combination the caller sets is
 * passed on unchanged.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.RegularEndType;
import ibox.pro.sdk.external.PaymentController.RegularRepeatType;

import java.util.ArrayList;
import java.util.Date;

/**
 * Payment context for a regular (scheduled) payment. The schedule is computed by the server from
 * the repeat type, the dates and the counts set here.
 */
public class RegularPaymentContext extends PaymentContext {
    private static final long serialVersionUID = -2838917735400196413L;

    /**
     * Starts as Never, so a context whose repeat type is never set describes no repetition;
     * endType, by contrast, starts null.
     */
    private RegularRepeatType repeatType = RegularRepeatType.Never;
    /**
     * The int calendar and time fields start at 0 and are not range-checked here; a value such as
     * 25 for hour is stored as given.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private Date startDate;
    private Date endDate;
    private int dayOfWeek;
    /**
     * Held by reference: the setter keeps the caller's list, so later changes to that list show
     * through this context; null until set.
     */
    private ArrayList<Date> arbitraryDays;
    private int repeatCount;
    private RegularEndType endType;
    /**
     * False unless set.
     */
    private boolean managed;

    public RegularRepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(RegularRepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public ArrayList<Date> getArbitraryDays() {
        return arbitraryDays;
    }

    public void setArbitraryDays(ArrayList<Date> arbitraryDays) {
        this.arbitraryDays = arbitraryDays;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public RegularEndType getEndType() {
        return endType;
    }

    public void setEndType(RegularEndType endType) {
        this.endType = endType;
    }

    /**
     * A managed schedule is confirmed by the caller beforehand: the steps are not asked for.
     */
    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }
}
