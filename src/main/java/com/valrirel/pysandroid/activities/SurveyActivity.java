/*
 * Shows one survey question per activity instance, using the intent extras for question type,
 * text, answer choices, hint, ordering and button label. A ViewPager with swiping turned off hosts
 * a fragment that MyPagerAdapter picks by question type. The fragment reports the user's input
 * through one of four callbacks, which store it in answer and enable the next button. Pressing
 * next saves the answer with SurveyAnswer.addAnswer. It then asks TaskContainer for the intent of
 * a later screen, starts it and finishes this one.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.activity_logic.TaskContainer;
import com.valrirel.pysandroid.database.models.SurveyAnswer;
import com.valrirel.pysandroid.database.models.SurveyDates;
import com.valrirel.pysandroid.database.models.SurveyFreeText;
import com.valrirel.pysandroid.database.models.SurveyMultipleChoice;
import com.valrirel.pysandroid.database.models.SurveyOneChoice;

import java.util.Calendar;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SurveyActivity extends BackHomeActivity implements
        SurveyFreeText.FragmentInterface,
        SurveyDates.DateFragmentInterface,
        SurveyOneChoice.SingleChoiceFragmentInterface,
        SurveyMultipleChoice.MultipleChoiceFragmentInterface {

    /**
     * Swiping is disabled in onCreate, so the only way forward is the next button.
     */
    CustomViewPager mPager;
    FragmentPagerAdapter adapterViewPager;
    /**
     * Set only by the fragment callbacks; it stays null until one of them fires.
     */
    String answer;
    public String answers;
    /**
     * Set to screenSeq + 1; for example, ordering 3 gives 4.
     */
    public Integer nextScreen;
    public Integer screenSeq;
    String pageIndicator;
    Context m_ctx;
    TextView page;
    Button next;
    Boolean insert;
    public String buttonText;
    Integer taskId;
    public String question;
    public String questionType;
    public Integer questionNum;
    public Integer numQuestions;
    /**
     * Static so the static adapter can read it. onCreate overwrites it with the total question
     * count, and every instance shares the value.
     */
    private static int NUM_ITEMS = 1;
    String hint = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        m_ctx = this;
        Bundle extras = getIntent().getExtras();
        taskId = extras.getInt("taskId");
        numQuestions = extras.getInt("total");
        questionNum = extras.getInt("questionNum");
        questionType = extras.getString("question_type");
        question = extras.getString("question");
        answers = extras.getString("answers");
        buttonText = extras.getString("button_text");
        hint = extras.getString("hint");
        screenSeq = extras.getInt("ordering");
        nextScreen = screenSeq + 1;
        //setup viewpager
        NUM_ITEMS = numQuestions;
        mPager = (CustomViewPager) findViewById(R.id.survey_pager);
        mPager.setPagingEnabled(false);
        // For example, questionNum 2 and total 5 give "Question 2 of 5 or fewer".
        pageIndicator = "Question "+questionNum.toString()+" of "+ numQuestions + " or fewer";
        page = (TextView) findViewById(R.id.indicator);
        page.setText(pageIndicator);
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager(), questionType, question, answers, hint);
        mPager.setAdapter(adapterViewPager);
        next = (Button) findViewById(R.id.next);
        next.setText(buttonText);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(questionType.equals("datepicker")) {
                    //validate users birth date year entered
                    Integer year = Calendar.getInstance().get(Calendar.YEAR); //current year
                    //if the user entered a year with the current year show error
                    if(answer.contains(year.toString()) && taskId == 936) { //only do this for birth date survey
                        //user will not be able to enter current year as birth year
                        AlertDialog builder = new AlertDialog.Builder(SurveyActivity.this).create();
                        builder.setTitle("Heads up!");
                        builder.setIcon(R.mipmap.ic_icon);
                        builder.setMessage("Your birth date is incomplete. To be eligible for surveys, enter full details including birth year. 2017 isn't a valid birth year.");
                        builder.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        // Returning here keeps the user on this question with nothing saved.
                        return;
                    }
                }
                // The save is tried before deciding where to go, and its result decides the branch
                // below.
                insert = SurveyAnswer.addAnswer(answer, screenSeq, taskId);
                // Both branches leave this screen. On success the next screen is screenSeq + 1;
                // otherwise it is screenSeq + 3, so with ordering 3 it jumps to screen 6 instead
                // of 4.
                if (insert && answer != null) {
                    Intent intent = TaskContainer.getNextScreen(SurveyActivity.this, taskId, nextScreen);
                    startActivity(intent);
                    finish();
                } else { //if nothing selected or error skip ahead
                    Intent intent = TaskContainer.getNextScreen(SurveyActivity.this, taskId, nextScreen + 2);
                    startActivity(intent);
                    finish();
                }

            }
        });

        // Only onPageSelected does anything, and it rewrites the same indicator text.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                page.setText(pageIndicator);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Like the date and single-choice callbacks, this enables next only for non-empty input. An
     * empty value leaves the button as it was.
     */
    @Override
    public void onFragmentEditTextChanged(String value) {
        answer = value;
        if (answer.length() > 0) {
            next.setEnabled(true);
            next.setTextColor(getResources().getColor(R.color.colorBackgrd));
        }
    }

    @Override
    public void onFragmentDateChanged(String value) {
        answer =  value;
        if (answer.length() > 0) {
            next.setEnabled(true);
            next.setTextColor(getResources().getColor(R.color.colorBackgrd));
        }
    }

    @Override
    public void onFragmentSingleChoiceChanged(String value) {
        answer = value;
        if (answer.length() > 0) {
            next.setEnabled(true);
            next.setTextColor(getResources().getColor(R.color.colorBackgrd));
        }
    }

    @Override
    public void onFragmentMultipleChanged(String value) {
        answer = value;
        // The raw value goes through processAnswer first, and the result needs more than one
        // character to enable next, where the other callbacks need one.
        answer = SurveyMultipleChoice.processAnswer(answer);
        if (answer.length() > 1) {
            next.setEnabled(true);
            next.setTextColor(getResources().getColor(R.color.colorBackgrd));
        }

    }

    /**
     * A static nested class, so it gets the question data through its constructor and reads only
     * the static NUM_ITEMS from the activity.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        private Integer numChoices;
        private String[] answersArr;
        /**
         * Starts at -1 so the first setPrimaryItem call always measures.
         */
        private int mCurrentPosition = -1;
        private String questionType;
        private String question;
        private String answers;
        private String hint;

        private MyPagerAdapter(FragmentManager fragmentManager, String questionType, String question, String answers, String hint) {
            super(fragmentManager);
            this.questionType = questionType;
            this.question = question;
            this.answers = answers;
            this.hint = hint;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // only measure when the position actually changes and the fragment has a view
            if (position != mCurrentPosition) {
                Fragment fragment = (Fragment) object;
                CustomViewPager pager = (CustomViewPager) container;
                // If the fragment has no view yet, the position is not recorded, so a later call
                // for the same position tries again.
                if (fragment != null && fragment.getView() != null) {
                    mCurrentPosition = position;
                    pager.measureCurrentView(fragment.getView());
                }
            }
        }

        // Returns the number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            //check the question type
            if(!questionType.equals("freetext") && !questionType.equals("datepicker")){
                // Choices are separated by "__"; for example, "Red__Green__Blue" gives three
                // choices. Free-text and date questions skip this, leaving answersArr and
                // numChoices unset, and their fragments do not use them.
                answersArr = answers.split("__");
                numChoices = answersArr.length;
            }

            //randomize answers if specified
            if(questionType.contains("rand")){
                Random rnd = new Random();
                for (int i = answersArr.length - 1; i > 0; i--) {
                    int index = rnd.nextInt(i + 1);
                    // Simple swap
                    String temp = answersArr[index];
                    answersArr[index] = answersArr[i];
                    answersArr[i] = temp;
                }
            }

            //set fragments
            switch (questionType) {
                // Plain and randomized types share a fragment class and differ only in the shuffle
                // above.
                case "radiobutton": case "rand_radiobutton":
                    return SurveyOneChoice.newInstance(numChoices, question, answersArr);
                case "checkbox": case "rand_checkbox":
                return SurveyMultipleChoice.newInstance(numChoices, question, answersArr);
                case "freetext":
                    return SurveyFreeText.newInstance(question, hint);
                case "datepicker":
                    return SurveyDates.newInstance(question);
                // Any other question type yields no fragment.
                default:
                    return null;
            }

        }

    }//end of MyPagerAdapter class


    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the Calligraphy wrapper before onCreate, so views in this activity get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


}
