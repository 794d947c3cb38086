/*
 * Shows one multiple-choice question as a fragment, with a checkbox row for each option, and
 * reports the clicks to the host activity. newInstance puts the option count, question and option
 * texts into the arguments, onCreate reads them back, and onCreateView builds the rows. Each click
 * appends "/" and the option text to multipleAnswers and hands the whole log to the listener.
 * processAnswer later reduces such a log to the options clicked an odd number of times. The host
 * activity must implement MultipleChoiceFragmentInterface, because onAttach casts it.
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
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SurveyMultipleChoice extends Fragment
{
    private MultipleChoiceFragmentInterface listener;
    /**
     * Number of rows built; it must not exceed the length of choices, or building the view fails
     * with an index error.
     */
    private int num_choices;
    private String question;
    private String[] choices;
    /**
     * Each page keeps its own log. onCreateView resets it to empty.
     */
    public String multipleAnswers;

    public interface MultipleChoiceFragmentInterface
    {
        void onFragmentMultipleChanged(String answers);
    }

    /**
     * Arguments are stored in a Bundle rather than in fields, so onCreate can read them again
     * after the fragment is recreated.
     */
    public static SurveyMultipleChoice newInstance(int num_choices, String title, String[] options)
    {
        SurveyMultipleChoice fragmentFirst = new SurveyMultipleChoice();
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

        // A missing count defaults to 0, which builds the question with no options.
        num_choices = getArguments().getInt("someInt", 0);
        question = getArguments().getString("someTitle");
        choices = getArguments().getStringArray("someChoices");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        multipleAnswers = "";

        View view = inflater.inflate(R.layout.survey_multiple, container, false);


        TextView surveyQuestion = (TextView) view.findViewById(R.id.question_multiple);
        // The question and option texts are parsed as HTML, so markup in them is rendered rather
        // than shown.
        surveyQuestion.setText(Html.fromHtml(question));

        TableLayout tl = (TableLayout) view.findViewById(R.id.multiple_table);

        for (int i = 0; i < num_choices; i++)
        {
            TableRow row = new TableRow(view.getContext());
            TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(lp);

            final CheckBox checkBox = new CheckBox(view.getContext());

            TextView option =  new TextView(view.getContext());
            option.setText(Html.fromHtml(choices[i]));
            option.setTextSize(16);
            option.setPadding(0, 16, 0, 16);
            option.setTextColor(getResources().getColor(R.color.colorPYS));

            // The checkbox id is the option index; the click handler uses it to look up the option
            // text.
            checkBox.setId(i);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                checkBox.setButtonTintList(getResources().getColorStateList(R.color.colorPYSOrange));

            // The weights 2 and 8 split the row's spare width between checkbox and label in a 2:8
            // ratio.
            row.addView(checkBox, new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    2f));

            row.addView(option, new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    8f));

            // Rows are inserted at index i, so the table lists options in array order.
            tl.addView(row, i);

            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    // Every click toggles the choice; processAnswer keeps choices clicked an odd number of times
                    multipleAnswers = multipleAnswers + "/" +  choices[checkBox.getId()];

                    listener.onFragmentMultipleChanged(multipleAnswers);
                }
            });

        }
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Throws ClassCastException when the host activity does not implement
        // MultipleChoiceFragmentInterface.
        listener = (MultipleChoiceFragmentInterface) activity;
    }

    // Keeps answers that occur an odd number of times, joined with "__"
    public static String processAnswer(String answers)
    {
        List<String> processed = new ArrayList<String>();
        // LinkedHashMap keeps keys in first-click order, so the result lists options in the order
        // they were first clicked.
        Map<String, Integer> replies = new LinkedHashMap<>();

        // Example: the log "/A/B/A/C" splits into "", "A", "B", "A", "C"; the counts are ""=1,
        // A=2, B=1 and C=1, so "", B and C are odd and the result is "B__C".
        for(String answer: answers.split("/"))
        {
            if(replies.get(answer) == null)
            {
                replies.put(answer, 1);
            }
            else
            {
                replies.put(answer, replies.get(answer)+1);
            }
        }

        for (String reply: replies.keySet())
        {
            if (replies.get(reply) % 2 == 1)
                processed.add(reply);
        }

        StringBuilder listString = new StringBuilder();

        for (String s: processed)
        {
            // The leading empty string that split yields from the initial "/" is dropped here; an
            // empty log returns "".
            if(!s.isEmpty())
            {
                if (listString.length() == 0)
                    listString.append(s);
                else
                    listString.append("__" + s);
            }
        }
        return listString.toString();
    }

}
