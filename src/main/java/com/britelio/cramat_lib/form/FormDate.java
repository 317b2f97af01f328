/*
 * Adds labelled date pickers to a layout and keeps one "id|date" string per picker id, which
 * stringBuilder() joins for output. Each datePicker call stores the new picker in the datePicker
 * field and at once seeds its entry with today's date, so a picker the user never touches is still
 * reported. The change listener then overwrites that entry.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

public class FormDate {

    private Activity activity;
    /**
     * Holds only the most recently created picker. onClickDatePickerListener reads it, so it must
     * run right after the field is assigned.
     */
    private DatePicker datePicker;
    // contains a id and date string for each date with separated by | character.
    private HashMap<Integer, String> mapSelected = new HashMap<Integer, String>();
    private StringBuilder data;

    public FormDate(Activity _activity) {
        activity = _activity;
        data = new StringBuilder();
    }

    public void datePicker(int _id, String _catName, LinearLayout _linearlayout) {
        datePicker = new DatePicker(activity);
        datePicker.setId(_id);
        TextView textViewCategory = new TextView(activity);
        textViewCategory.setText(_catName);
        textViewCategory.setPadding(5, 5, 5, 5);
        _linearlayout.addView(textViewCategory);
        _linearlayout.addView(datePicker);

        onClickDatePickerListener();

    }

    private void onClickDatePickerListener() {
        Calendar mycal = Calendar.getInstance();
        int year = mycal.get(Calendar.YEAR);
        int month = mycal.get(Calendar.MONTH);
        int day = mycal.get(Calendar.DAY_OF_MONTH);
        String selectedDate = getSelectedDate(year, month, day);
        int selectedDatePickerId = datePicker.getId();
        mapSelected.put(selectedDatePickerId, selectedDatePickerId + "|"
                + selectedDate);

        // init both moves the picker to today and installs the listener. The listener uses
        // view.getId() rather than the field, so earlier pickers keep updating their own entries.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int _year, int _month,
                                      int _day) {
                String selectedDate = getSelectedDate(_year, _month, _day);
                int selectedDatePickerId = view.getId();
                mapSelected.put(selectedDatePickerId, selectedDatePickerId
                        + "|" + selectedDate);

            }
        });

    }

    private String getSelectedDate(int _year, int _month, int _day) {
        // DatePicker months are zero-based, hence the +1. There is no zero padding, so month index
        // 0 with day 5 yields year-1-5.
        String date = _year + "-" + (_month + 1) + "-" + _day;
        return date;

    }

    /**
     * Entries are joined with "||", e.g. "4|…||7|…", and HashMap order is not fixed. data is
     * rebuilt on each call.
     */
    public StringBuilder stringBuilder() {
        data = new StringBuilder();
        for (Integer mKey : mapSelected.keySet()) {
            if (data.length() != 0) {
                data.append("||");
            }
            data.append(mapSelected.get(mKey));

        }
        return data;
    }

}
