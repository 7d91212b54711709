/*
 * Runs a sleep timer screen whose actual countdown is owned by ConfigSingleton; the fragment keeps
 * its own CountDownTimer only to show the remaining time. When the view is created with a timer
 * already set in the singleton, the pickers are hidden and the display resumes from the remaining
 * time. The button's label tells which state applies: "Start" hands the chosen duration to the
 * singleton and starts the display, while "Stop" cancels both. hidePickers and showPickers swap
 * the pickers for the countdown text.
 */
package com.calteto.mf14095a0e;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View v;
    NumberPicker hours;
    NumberPicker minutes;
    /**
     * Drives only the on-screen countdown; set by startTimer, cleared to null by onFinish, and
     * cancelled when the view goes away.
     */
    CountDownTimer countDownTimer;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    Button timerBtn;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);
        // Up to 23 hours and 59 minutes; without wrapping, scrolling stops at the ends rather than
        // jumping from 0 to the maximum.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        //If timer is already running
        if(config.getCountDownTimer() != null) {
            // The remaining time comes from the singleton, so leaving and reopening the screen
            // continues the same countdown.
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //If timer is running
                if("Stop".contentEquals(timerBtn.getText())) {
                    // The label "Stop" means a timer is running; the singleton's timer and the
                    // local display timer are both cancelled.
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // The duration is hours plus minutes in milliseconds; for 1 h 30 min that is
                    // 3,600,000 + 1,800,000 = 5,400,000 ms, and the same value starts the display.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long time) {
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each field is the remainder after the larger unit; for 3,725,000 ms that is 1
                // hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Ends only the display; the picker layout returns so a new timer can be set.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirms that the timer was set; the OK button has no action of its own, and the dialog
     * closes when it is pressed.
     */
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        //here we set the message of our alert dialog
        builder.setMessage("Your sleep timer has been set.");

        //the positive button will have "OK" as the text
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // The countdown drives this view only; a new view starts its own from the time that remains.
    @Override
    public void onDestroyView() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
