/*
 * Works like the date question but with text. The host must implement FragmentInterface, and the
 * question and hint come through the arguments under "someTitle" and "someHint". Every edit
 * reports the full current text, not just the change. No starting value is sent, so the host hears
 * nothing until the user types.
 */
package com.valrirel.pysandroid.database.models;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

/**
 * Shows one question with a text field and reports the typed text to the host activity.
 */
public class SurveyFreeText extends Fragment
{
    private FragmentInterface listener;
    private String question;
    private String hint;

    public interface FragmentInterface
    {
        void onFragmentEditTextChanged(String value);
    }

    /**
     * The factory keeps the question and hint in the arguments, so they come back when the
     * fragment is recreated.
     */
    public static Fragment newInstance(String question, String hint)
    {
        SurveyFreeText fragment = new SurveyFreeText();
        Bundle args = new Bundle();
        args.putString("someTitle", question);
        args.putString("someHint", hint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        question = getArguments().getString("someTitle");
        hint = getArguments().getString("someHint");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.survey_free_text, container, false);
        TextView surveyQuestion = (TextView) view.findViewById(R.id.question_free_text);
        // Html.fromHtml renders markup in the question, while the hint is set as plain text.
        surveyQuestion.setText(Html.fromHtml(question));
        EditText answer = (EditText) view.findViewById(R.id.free_text_answer);
        answer.setHint(hint);
        answer.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Called after every edit, deletions included, with the whole text; clearing the
                // field reports an empty string.
                listener.onFragmentEditTextChanged(s.toString());
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException here if the host activity does not implement
        // FragmentInterface.
        listener = (FragmentInterface) activity;
    }
}
