/*
 * Holds the title, short description, reward and image views of one task card, so that binds reuse
 * them instead of searching the layout each time.
 */
package com.valrirel.pysandroid.database.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

public class SelfieTaskViewHolder extends RecyclerView.ViewHolder {

    public TextView txt_title;
    public TextView txt_short_desc;
    public TextView txt_reward;
    public ImageView image;

    public SelfieTaskViewHolder(View selfieTaskView) {
        super(selfieTaskView);

        // Each id must exist in the inflated card layout or the field is left null; the adapter's
        // click handler also looks up task_title on the card.
        txt_title = (TextView) selfieTaskView.findViewById(R.id.task_title);
        txt_short_desc = (TextView) selfieTaskView.findViewById(R.id.task_short_desc);
        txt_reward = (TextView) selfieTaskView.findViewById(R.id.reward_amount);
        image = (ImageView) selfieTaskView.findViewById(R.id.task_image);
    }
}
