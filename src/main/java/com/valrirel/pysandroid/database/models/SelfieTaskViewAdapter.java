/*
 * Shows a list of SelfieTask objects as cards in a RecyclerView and handles taps on them. Each
 * bind fills in the title, the short description and the formatted reward, and loads photo_url
 * with Glide. A tap reads the title back from the tapped card, reloads that task by title, and
 * then opens the task screens when its status is 'downloaded' or shows a modal notice otherwise.
 * taskId, numQuestions, numScreens, mTitle and selected hold only the latest tap's values and are
 * overwritten on every tap.
 */
package com.valrirel.pysandroid.database.models;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.activity_logic.TaskContainer;

import java.util.Collections;
import java.util.List;

/**
 * Adapter to display recycler view of task cards.
 * Tasks are pulled from the DB.
 */

public class SelfieTaskViewAdapter extends RecyclerView.Adapter<SelfieTaskViewHolder>{
    /**
     * Replaced by the list passed to the constructor, which is kept as given rather than copied.
     */
    private List<SelfieTask> selfieTasks = Collections.emptyList();
    private Activity activity;
    private Context m_ctx;
    private Integer taskId;
    private Integer numQuestions;
    private Integer numScreens;
    private TextView mTitle;
    String selected;

    public SelfieTaskViewAdapter(Activity activity, List<SelfieTask> selfieTasks){
        this.activity = activity;
        this.selfieTasks = selfieTasks;
        // The application context builds the task intent; the activity itself is kept for Glide,
        // the dialog and startActivity.
        m_ctx = activity.getApplicationContext();
    }

    @Override
    public SelfieTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the card itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfietask_card, parent, false );

        SelfieTaskViewHolder holder = new SelfieTaskViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(SelfieTaskViewHolder holder, int position) {

        holder.txt_title.setText(selfieTasks.get(position).getTitle());
        holder.txt_short_desc.setText(selfieTasks.get(position).getShort_desc());
        holder.txt_reward.setText(selfieTasks.get(position).getReward());

        String file_location = selfieTasks.get(position).getImage();
        // The location string also serves as the Glide signature, so cached images are keyed by
        // that exact string; the loading drawable shows until the image arrives.
        Glide.with(activity)
                .load(file_location)
                .signature(new StringSignature(file_location))
                .placeholder(R.drawable.loading)
                .into(holder.image);

        // set the on click action when task card is pressed
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the tapped card, so this reads the title the card was bound with; the task
                // is then looked up again by that title rather than by position, and duplicate
                // titles open the first match.
                mTitle = (TextView) v.findViewById(R.id.task_title);
                selected = mTitle.getText().toString();

                SelfieTask selfieTask = SelfieTask.getTaskByTitle(selected);
                taskId = selfieTask.getTaskId();
                numQuestions = selfieTask.getNumQuestions();
                numScreens = selfieTask.getNumScreens();

                // Only the exact status 'downloaded' opens the task; 'new', 'completed' or any
                // other value shows the notice.
                if (selfieTask.getStatus().equals("downloaded")) {
                    // start the task container if downloaded
                    TaskContainer taskContainer = new TaskContainer(taskId, numScreens, numQuestions);
                    Intent intent = TaskContainer.getNextScreen(m_ctx, taskId, 1);
                    activity.startActivity(intent);
                } else {
                    // task not downloaded yet: show a notice dialog
                    final Dialog dialog = new Dialog(activity);
                    // Must come before setContentView, because Android rejects window features
                    // requested after the content is set.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.activity_pre_download_complete);

                    Button close = (Button) dialog.findViewById(R.id.close_loading);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return selfieTasks.size();
    }

}
