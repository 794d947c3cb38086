/*
 * Feeds a list of Cashout objects to a RecyclerView as cards. Each card is inflated from the
 * cashout_card layout and wrapped in a CashoutViewHolder. Binding writes the cashout's
 * description, its date part and its currency text into the holder's three text views.
 */
package com.valrirel.pysandroid.database.models;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrirel.pysandroid.R;

import java.util.Collections;
import java.util.List;

/**
 * Adapter used with cashout card views.
 */
public class CashoutViewAdapter extends RecyclerView.Adapter<CashoutViewHolder> {
    /**
     * Set to the caller's list by reference, not copied, so the item count follows that list's
     * size.
     */
    private List<Cashout> cashouts = Collections.emptyList();
    Context m_ctx;
    private Activity activity;

    public CashoutViewAdapter(Activity activity, List<Cashout> cashouts){
        this.activity=activity;
        this.cashouts = cashouts;
        this.m_ctx = activity.getApplicationContext();
    }

    public CashoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself; passing parent still
        // applies its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cashout_card, parent,false);

        CashoutViewHolder holder = new CashoutViewHolder(v);
        return holder;
    }

    public void onBindViewHolder(CashoutViewHolder holder, int position) {
        // RecyclerView passes a position from 0 to getItemCount() - 1.
        holder.cashout_desc.setText(cashouts.get(position).getDesc());
        holder.cashout_date.setText(cashouts.get(position).getReq_date());
        holder.cashout_amount.setText(cashouts.get(position).getAmount());
    }

    @Override
    public int getItemCount() {
        return cashouts.size();
    }
}
