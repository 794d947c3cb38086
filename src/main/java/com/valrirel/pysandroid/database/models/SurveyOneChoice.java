/*
 * Shows one single-choice question as a fragment, with a radio button for each option, and reports
 * the chosen option text to the host activity. newInstance puts the option count, question and
 * option texts into the arguments, onCreate reads them back, and onCreateView builds the buttons.
 * The checked-change listener records the checked id in the static selected field and sends the
 * option text, or an empty string when the choice is cleared. The host activity must implement
 * SingleChoiceFragmentInterface, since onAttach casts it.
 */
package com.valrirel.pysandroid.database.models;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

public class SurveyOneChoice extends Fragment
{
    private SingleChoiceFragmentInterface listener;
    private int num_choices;
    private String question;
    private String[] choices;
    /**
     * Static, so all instances share it; it stays -1 until a choice is reported, and it changes
     * only when a listener is attached.
     */
    public static Integer selected = -1;

    public interface SingleChoiceFragmentInterface
    {
        void onFragmentSingleChoiceChanged(String choice);
    }

    public static SurveyOneChoice newInstance(int num_choices, String title, String[] options)
    {
        SurveyOneChoice fragmentFirst = new SurveyOneChoice();
        Bundle args = new Bundle();
        args.putInt("someInt", num_choices);
        args.putString("someTitle", title);
        args.putStringArray("someChoices", options);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        num_choices = getArguments().getInt("someInt", 0);
        question = getArguments().getString("someTitle");
        choices = getArguments().getStringArray("someChoices");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.survey_screen, container, false);

        TextView surveyQuestion = (TextView) view.findViewById(R.id.question);
        surveyQuestion.setText(Html.fromHtml(question));

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio_group);
        // One LayoutParams object is reused for every button and spacer added to the group.
        RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for(int i = 0; i < num_choices; i++)
        {
            RadioButton radioButtonView = new RadioButton(view.getContext());
            radioButtonView.setText(Html.fromHtml(choices[i]));
            radioButtonView.setTextSize(16);
            // The button id is the option index, so the checked id passed to the listener indexes
            // straight into choices.
            radioButtonView.setId(i);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                radioButtonView.setButtonTintList(getResources().getColorStateList(R.color.colorPYSOrange));

            // An empty small TextView is added after each button as vertical spacing; it is not a
            // RadioButton, so it never takes part in the checked state.
            TextView space = new TextView(view.getContext());
            space.setText("");
            space.setTextSize(6);

            rg.addView(radioButtonView, p);
            rg.addView(space, p);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                // Without a listener, nothing is reported and selected keeps its earlier value.
                if(listener != null)
                {
                    selected = i;

                    // RadioGroup reports -1 when the check is cleared, and that is sent on as an
                    // empty string instead of indexing choices.
                    if(selected == -1)
                        listener.onFragmentSingleChoiceChanged("");
                    else
                        listener.onFragmentSingleChoiceChanged(choices[selected]);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        listener = (SingleChoiceFragmentInterface) activity;
    }
}
