/*
 * The host activity must implement DateFragmentInterface; onAttach casts it, and each date change
 * passes through format, which turns the picker's zero-based month into a calendar month. The
 * question comes through the arguments bundle under "someTitle" and may hold HTML.
 */
package com.valrirel.pysandroid.database.models;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

import java.util.Locale;

/**
 * Shows one question with a date picker and reports the date, "yyyy-MM-dd", to the host activity;
 * the picker's first date counts until the user picks another.
 */
public class SurveyDates extends Fragment
{
    private DateFragmentInterface listener;
    private String question;

    public interface DateFragmentInterface
    {
        void onFragmentDateChanged(String value);
    }

    /**
     * This factory, rather than the constructor, keeps the question in the arguments, so it
     * survives the fragment being recreated.
     */
    public static Fragment newInstance(String question)
    {
        SurveyDates fragment = new SurveyDates();
        Bundle args = new Bundle();
        args.putString("someTitle", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which runs before onCreateView needs it.
        question = getArguments().getString("someTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.survey_dates, container, false);
        TextView surveyQuestion = (TextView) view.findViewById(R.id.question_date);
        // Html.fromHtml renders tags in the question, so markup such as bold shows as formatted
        // text.
        surveyQuestion.setText(Html.fromHtml(question));
        DatePicker picker = (DatePicker) view.findViewById(R.id.date_picker);
        // init keeps the picker's current date and only adds the listener.
        picker.init(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day)
            {
                listener.onFragmentDateChanged(format(year, month, day));
            }
        });
        // Runs each time the view is created, so recreating the view sends the picker's date
        // again.
        listener.onFragmentDateChanged(format(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        return view;
    }

    private static String format(int year, int month, int day)
    {
        // Picker months run 0 to 11, so month 0 is written as 01 and month 11 as 12; the year is
        // padded to four digits and the month and day to two, and Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the host does not implement
        // DateFragmentInterface.
        listener = (DateFragmentInterface) activity;
    }
}
