// Stand-in for SingleDateAndTimePicker (com.github.florent37.singledateandtimepicker), not the
// library: written from the app's calls. A plain picker row: "-" | date and time | "+"; each button
// moves the date by the step in minutes and tells the listeners the shown text and the new date.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final SimpleDateFormat format = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final TextView dateView;
    private int stepMinutes = 1;
    private Date date = new Date();

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        // Two buttons replace the library's scrolling wheels, and attrs are not read, though the
        // library styles its picker from them.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button earlier = new Button(context);
        earlier.setText("-");
        earlier.setOnClickListener(v -> step(-1));
        dateView = new TextView(context);
        dateView.setGravity(Gravity.CENTER);
        Button later = new Button(context);
        later.setText("+");
        later.setOnClickListener(v -> step(1));
        addView(earlier, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(dateView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(later, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        show();
    }

    public void setStepMinutes(int minutes) {
        this.stepMinutes = Math.max(1, minutes);
    }

    /** Shows the date without telling the listeners. */
    public void setDefaultDate(Date date) {
        this.date = new Date(date.getTime());
        show();
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    private void step(int direction) {
        date = new Date(date.getTime() + direction * stepMinutes * 60_000L);
        String displayed = show();
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, new Date(date.getTime()));
        }
    }

    private String show() {
        String displayed = format.format(date);
        dateView.setText(displayed);
        return displayed;
    }
}
