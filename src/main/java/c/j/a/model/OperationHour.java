/*
 * Parcelable record of one opening period held as four strings: start, day, end and note. The day
 * is a three-letter code that getDayNumber turns into 1 to 7, Monday first, and getDayName turns
 * into the full English name; unknown codes are logged and give -1 or "Error". Parcel writing and
 * the Parcel constructor must keep the same field order. The trailing methods are aliases for the
 * getters.
 */
package c.j.a.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class OperationHour implements Parcelable {


    /**
     * day must be non-null when getDayNumber or getDayName runs, because both call
     * equalsIgnoreCase on it.
     */
    private String start = "", day = "", end = "", note = "";

    public OperationHour(String start, String day, String end, String note) {
        this.start = start;
        this.day = day;
        this.end = end;
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public int getDayNumber() {
        // Matching is case-insensitive on the exact code: "MON" gives 1 and "Sun" gives 7, but
        // "Monday" falls through to -1.
        if (day.equalsIgnoreCase("mon")) {
            return 1;
        }

        if (day.equalsIgnoreCase("tue")) {
            return 2;
        }

        if (day.equalsIgnoreCase("wed")) {
            return 3;
        }

        if (day.equalsIgnoreCase("thu")) {
            return 4;
        }

        if (day.equalsIgnoreCase("fri")) {
            return 5;
        }

        if (day.equalsIgnoreCase("sat")) {
            return 6;
        }

        if (day.equalsIgnoreCase("sun")) {
            return 7;
        }


        Log.e("OperationHour", "Invalid day, check whether day is assigned properly");
        // -1 stands for any unrecognised day, the empty string included.
        return -1;
    }

    public String getDayName() {
        // For example, "thu" gives "Thursday".
        if (day.equalsIgnoreCase("mon")) {
            return "Monday";
        }

        if (day.equalsIgnoreCase("tue")) {
            return "Tuesday";
        }

        if (day.equalsIgnoreCase("wed")) {
            return "Wednesday";
        }

        if (day.equalsIgnoreCase("thu")) {
            return "Thursday";
        }

        if (day.equalsIgnoreCase("fri")) {
            return "Friday";
        }

        if (day.equalsIgnoreCase("sat")) {
            return "Saturday";
        }

        if (day.equalsIgnoreCase("sun")) {
            return "Sunday";
        }


        Log.e("OperationHour", "Invalid day, check whether day is assigned properly");
        // The failure comes back as the text "Error", so callers have to compare against it.
        return "Error";
    }


    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }


    /**
     * Reads fields in the order writeToParcel writes them (start, day, end, note); reordering
     * either side swaps the values.
     */
    public OperationHour(Parcel in) {
        this.start = in.readString();
        this.day = in.readString();
        this.end = in.readString();
        this.note = in.readString();
    }

    static {
        new Creator<OperationHour>() {
            @Override
            public OperationHour createFromParcel(Parcel parcel) {
                return new OperationHour(parcel);
            }

            @Override
            public OperationHour[] newArray(int i) {
                return new OperationHour[i];
            }
        };
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.start);
        parcel.writeString(this.day);
        parcel.writeString(this.end);
        parcel.writeString(this.note);
    }

    // Other names the screens call these by.

    public String getStartTime() { return getStart(); }
    public String getEndTime() { return getEnd(); }
    /**
     * getDay returns the 1 to 7 number from getDayNumber, not the stored day code.
     */
    public int getDay() { return getDayNumber(); }
}
