/*
 * Wraps one inflated cashout card and looks up its three TextViews once, so binding does not
 * repeat findViewById.
 */
package com.valrirel.pysandroid.database.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

/**
 * Viewholder used for cashout card view objects.
 */
public class CashoutViewHolder extends RecyclerView.ViewHolder {
    public TextView cashout_desc;
    public TextView cashout_date;
    public TextView cashout_amount;

    public CashoutViewHolder(View cashoutView) {
        super(cashoutView);
        cashout_desc = (TextView) cashoutView.findViewById(R.id.cashout_desc);
        cashout_date = (TextView) cashoutView.findViewById(R.id.cashout_date);
        cashout_amount = (TextView) cashoutView.findViewById(R.id.cashout_amt);
    }
}
