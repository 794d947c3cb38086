/*
 * Builds grid cells for a list of Gallery tiles. Each cell shows the reward as currency, the image
 * at the tile's file path loaded through Glide, a status icon, and a badge when the tile is
 * flagged. Position 20 always gets a newly inflated cell showing a fixed last_20 image instead of
 * a data item.
 */
package com.valrirel.pysandroid.database.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.valrirel.pysandroid.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for filling the gallery with items
 */

public class GridViewAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    private List<Gallery> data = new ArrayList<>();

    /**
     * context must be an Activity, because getView casts it to get a LayoutInflater.
     */
    public GridViewAdapter(Context context, int layoutResourceId, List data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // Position 20 never reuses convertView. It gets a fresh holder, so its fixed picture is
        // not drawn into a recycled data cell.
        if (row == null || position == 20) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.imageReward = (TextView) row.findViewById(R.id.text);
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.status = (ImageView) row.findViewById(R.id.status);
            holder.badge = (ImageView) row.findViewById(R.id.badge);
            row.setTag(holder);

        } else {

            holder = (ViewHolder) row.getTag();
        }
        if (position == 20) {
            Bitmap bitmap;
            // data.get(20) is never read here, so a 21st list entry is shown as this placeholder
            // and not as a tile.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.last_20);
            holder.image.setImageBitmap(bitmap);
            holder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackgrd));

        } else {
            String flagged;
            Gallery item = data.get(position);
            flagged = item.getGalleryFlag();
            if(flagged != null) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
            // Uses the device locale's currency format, so 2.5 appears as "$2.50" under a US
            // locale.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String usd = formatter.format(item.getGalleryRewardAmount());
            holder.imageReward.setText(usd);
            String fileLocation = item.getGalleryFileLoc();
            // The signature is the path string itself, so Glide's cached image stays tied to that
            // exact path.
            Glide.with(getContext()).load(fileLocation).signature(new StringSignature(fileLocation)).into(holder.image);
            String status = item.getGalleryStatus();
            // Maps three known statuses to their icons, and any other value gets the uploading
            // icon.
            if (status.equals("pending")) {

                holder.status.setImageResource(R.drawable.pendingicon);
            } else if (status.equals("rejected")) {

                holder.status.setImageResource(R.drawable.declinedicon);
            } else if (status.equals("accepted")) {

                holder.status.setImageResource(R.drawable.approvedicon);
            } else {
                holder.status.setImageResource(R.drawable.uploadingicon);
            }
        }
        return row;
    }

    /**
     * Caches the four child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView imageReward;
        ImageView badge;
        ImageView image;
        ImageView status;
    }
}
