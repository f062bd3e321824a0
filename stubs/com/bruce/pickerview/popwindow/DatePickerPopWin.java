// Stand-in for a picker library's date popup (not served here): a PopupWindow with a cancel and a
// confirm button over year, month and day wheels. The year wheel's index counts from minYear and
// the day wheel follows the days of the year and month chosen. Confirm hands the date to the
// listener (month and day from 1) and closes the popup.
package com.bruce.pickerview.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.bruce.pickerview.LoopView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    public final LoopView yearLoopView;
    public final LoopView monthLoopView;
    private final LoopView dayLoopView;
    private final int minYear;

    private DatePickerPopWin(final Builder builder) {
        super(builder.context);
        Context context = builder.context;
        minYear = builder.minYear;

        yearLoopView = new LoopView(context);
        monthLoopView = new LoopView(context);
        dayLoopView = new LoopView(context);
        List<String> years = new ArrayList<>();
        for (int year = builder.minYear; year <= builder.maxYear; year++) {
            years.add(String.valueOf(year));
        }
        yearLoopView.setDataList(years);
        List<String> months = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            months.add(String.valueOf(month));
        }
        monthLoopView.setDataList(months);

        // The date shown first: "year-month-day" as given to dateChose, else today.
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        if (builder.dateChose != null) {
            String[] parts = builder.dateChose.split("-");
            if (parts.length == 3) {
                try {
                    int y = Integer.parseInt(parts[0].trim());
                    int m = Integer.parseInt(parts[1].trim());
                    int d = Integer.parseInt(parts[2].trim());
                    year = y;
                    month = m;
                    day = d;
                } catch (NumberFormatException e) {
                    // not a date: today stays
                }
            }
        }
        yearLoopView.setValue(year - minYear);
        monthLoopView.setValue(month - 1);
        updateDays();
        dayLoopView.setValue(day - 1);

        NumberPicker.OnValueChangeListener dayUpdater = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearLoopView.setOnValueChangedListener(dayUpdater);
        monthLoopView.setOnValueChangedListener(dayUpdater);

        Button cancel = button(context, builder.textCancel, builder.colorCancel, builder.btnTextSize);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button confirm = button(context, builder.textConfirm, builder.colorConfirm, builder.btnTextSize);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pickedYear = minYear + yearLoopView.getValue();
                int pickedMonth = monthLoopView.getValue() + 1;
                int pickedDay = dayLoopView.getValue() + 1;
                if (builder.listener != null) {
                    builder.listener.onDatePickCompleted(pickedYear, pickedMonth, pickedDay,
                            String.format(Locale.US, "%d-%02d-%02d", pickedYear, pickedMonth, pickedDay));
                }
                dismiss();
            }
        });

        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel);
        View gap = new View(context);
        buttons.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        buttons.addView(confirm);

        LinearLayout wheels = new LinearLayout(context);
        LoopView[] order = builder.showDayMonthYear
                ? new LoopView[]{dayLoopView, monthLoopView, yearLoopView}
                : new LoopView[]{yearLoopView, monthLoopView, dayLoopView};
        for (LoopView wheel : order) {
            wheel.setTextSize(builder.viewTextSize);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    private static Button button(Context context, String text, int color, int textSizeSp) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return button;
    }

    /** Refills the day wheel with the days of the year and month chosen now. */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(minYear + yearLoopView.getValue(), monthLoopView.getValue(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> labels = new ArrayList<>();
        for (int day = 1; day <= days; day++) {
            labels.add(String.valueOf(day));
        }
        dayLoopView.setDataList(labels);
    }

    public static class Builder {
        private final Context context;
        private final OnDatePickedListener listener;
        private String textConfirm;
        private String textCancel;
        private int btnTextSize = 16;
        private int viewTextSize = 25;
        private int colorCancel = Color.BLACK;
        private int colorConfirm = Color.BLACK;
        private int minYear = 1900;
        private int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 100;
        private boolean showDayMonthYear;
        private String dateChose;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
            textConfirm = context.getString(android.R.string.ok);
            textCancel = context.getString(android.R.string.cancel);
        }

        public Builder textConfirm(String text) {
            textConfirm = text;
            return this;
        }

        public Builder textCancel(String text) {
            textCancel = text;
            return this;
        }

        public Builder btnTextSize(int sizeSp) {
            btnTextSize = sizeSp;
            return this;
        }

        public Builder viewTextSize(int sizeSp) {
            viewTextSize = sizeSp;
            return this;
        }

        public Builder colorCancel(int color) {
            colorCancel = color;
            return this;
        }

        public Builder colorConfirm(int color) {
            colorConfirm = color;
            return this;
        }

        public Builder minYear(int year) {
            minYear = year;
            return this;
        }

        public Builder maxYear(int year) {
            maxYear = year;
            return this;
        }

        public Builder showDayMonthYear(boolean dayFirst) {
            showDayMonthYear = dayFirst;
            return this;
        }

        /** The date shown first, as "year-month-day". */
        public Builder dateChose(String date) {
            dateChose = date;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }
}
