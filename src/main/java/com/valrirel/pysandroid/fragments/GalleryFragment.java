/*
 * Builds a gallery screen that sorts stored selfies into four single-row grids by status: pending,
 * accepted, rejected, and a started grid that merges uploading and uploaded entries. onCreateView
 * queries Gallery once per status and sizes each grid to one column per item at 105 dp apiece. It
 * then attaches a GridViewAdapter and a click listener that opens a detail dialog for the tapped
 * selfie. Closing that dialog with its button clears the item's badge in storage and on the tapped
 * cell. Empty sections are then collapsed, and onDetach clears the support library's child
 * fragment manager field by reflection.
 */
package com.valrirel.pysandroid.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.GridViewAdapter;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the four grids as fields; only onCreateView assigns them, so they are null until the view
 * has been created.
 */
public class GalleryFragment extends Fragment {
    private ImageView mImage;
    /**
     * Reassigned once per grid inside onCreateView, so afterwards it refers to the started grid's
     * adapter; each GridView keeps its own adapter reference regardless.
     */
    private GridViewAdapter gridAdapter;
    private GridView gridViewP, gridViewA, gridViewD, gridViewS;
    private Integer id;

    /**
     * Takes no arguments and puts nothing in a Bundle, so everything shown comes from the Gallery
     * queries made in onCreateView.
     */
    public static Fragment newInstance() { return new GalleryFragment(); }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Only logs after the superclass handler runs; no bitmaps or adapters held here are
        // released.
        Log.d("Gallery", "LOW MEMORY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it a second time.
        View fragview = inflater.inflate(R.layout.activity_gallery, container, false);
        // Captured as final so the anonymous click listeners and the dialogs they build can use it
        // after onCreateView has returned.
        final Activity activity = getActivity();

        gridViewP = (GridView) fragview.findViewById(R.id.gridView_pending);
        final List<Gallery> pendingSelfies = Gallery.getSelfiesFromStatus("pending");
        //dynamically calculate and set the size of the grid view
        Integer pendingSize = pendingSelfies.size();
        // One column per selfie puts every item in a single row that scrolls sideways; with zero
        // selfies both the column count and the width become 0, and the whole section is hidden
        // further down.
        gridViewP.setNumColumns(pendingSize);
        // Each cell gets 105 dp; for example, 4 pending selfies give 420 dp, which
        // convertDpToPixels turns into 840 px on a screen with density 2.0.
        Integer pendingWidth = pendingSize*105;
        // The existing layout params are changed and then set again, because setLayoutParams is
        // what makes the grid request a new layout with the new width.
        ViewGroup.LayoutParams layoutParams = gridViewP.getLayoutParams();
        layoutParams.width = convertDpToPixels(pendingWidth, getContext());
        gridViewP.setLayoutParams(layoutParams);

        // The adapter keeps the pendingSelfies list, so a click position indexes straight into it.
        gridAdapter = new GridViewAdapter(activity, R.layout.grid_item_layout, pendingSelfies);
        gridViewP.setAdapter(gridAdapter);

        //Pending Status:
        gridViewP.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // position is the adapter index of the tapped cell, and parent is the pending GridView
            // itself.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                //the item at position 20 shows the "no more selfies" dialog
                if(position == 20){
                    // Every tap builds a new dialog from selfie_dialog, with no title bar, so
                    // nothing from an earlier tap carries over.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(R.string.no_more_title);

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(R.string.no_more_selfies);
                    // Decodes a bundled drawable into a fresh Bitmap on each tap; nothing in this
                    // branch depends on the tapped item.
                    final Bitmap image_bm = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.screen);
                    img.setImageBitmap(image_bm);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    // In this branch the close button only dismisses; no badge or storage is
                    // touched.
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else{
                    // Any position other than 20 is read back from the adapter and cast to
                    // Gallery, matching the List<Gallery> the adapter was built with.
                    final Gallery item = (Gallery)parent.getItemAtPosition(position);
                    //Create a new dialog with item information and open it when item is pressed
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    // Being cancelable, the dialog also closes on back or an outside touch, but
                    // that path skips the close button's listener, so the badge stays in storage
                    // and on screen.
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(item.getGalleryTitle());

                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(item.getGalleryRequiredText());

                    final TextView reward = (TextView) dialog.findViewById(R.id.image_reward);
                    // The currency instance follows the device's default locale; for example, a
                    // reward of 5 shows as "$5.00" under a US locale.
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();

                    reward.setText(formatter.format(item.getGalleryRewardAmount()));
                    final TextView status = (TextView) dialog.findViewById(R.id.image_status);
                    final ImageView icon = (ImageView) dialog.findViewById(R.id.status_icon);
                    String image_status = item.getGalleryStatus();
                    // The raw status string is shown after the prefix, so an accepted item reads
                    // "Status: accepted".
                    String stat = "Status: " + image_status;
                    status.setText(stat);

                    // getGalleryStatus must not return null here, because equals is called on it.
                    // Any status other than the three named ones, such as uploading or uploaded,
                    // falls through to the uploading icon.
                    if(image_status.equals("pending"))
                    {
                        icon.setImageResource(R.drawable.pendingicon);
                    }
                    else if(image_status.equals("rejected"))
                    {
                        icon.setImageResource(R.drawable.declinedicon);
                    }
                    else if(image_status.equals("accepted"))
                    {
                        icon.setImageResource(R.drawable.approvedicon);
                    }
                    else
                    {
                        icon.setImageResource(R.drawable.uploadingicon);
                    }

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final String file_location = item.getGalleryFileLoc();
                    // Glide loads the file path asynchronously into img. The StringSignature built
                    // from the same path becomes part of Glide's cache key, so a cached image is
                    // reused only for an identical path string.
                    Glide.with(activity)
                            .load(file_location)
                            .signature(new StringSignature(file_location))
                            .into(img);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The badge flag is cleared in storage first, keyed by task id, and
                            // the on-screen dot is hidden afterwards.
                            Gallery.updateUnbadgeByTaskId(item.getGalleryTaskId());

                            // The badge on the grid item that was tapped.
                            final View black_dot = (ImageView) parent.getChildAt(position - parent.getFirstVisiblePosition()).findViewById(R.id.badge);
                            // getChildAt counts only the children now on screen, so the adapter
                            // position minus the first visible position gives the child index; for
                            // example, tapped position 7 with first visible position 3 gives child
                            // 4.
                            black_dot.setVisibility(View.GONE);
                            // Dismissing comes last, after both the storage update and the view
                            // change have run.
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });
        //End of Pending view

        //Approved Status
        gridViewA = (GridView) fragview.findViewById(R.id.gridView_approved);
        // Same sizing, adapter and click handling as the pending grid, but fed from the "accepted"
        // status string.
        final List<Gallery> approvedSelfies = Gallery.getSelfiesFromStatus("accepted");

        Integer approvedSize = approvedSelfies.size();
        // As with pending, an empty list gives zero columns and zero width until the approved
        // section is hidden below.
        gridViewA.setNumColumns(approvedSize);
        Integer approvedWidth = approvedSize*105;
        ViewGroup.LayoutParams approvedLayoutParams = gridViewA.getLayoutParams();
        approvedLayoutParams.width = convertDpToPixels(approvedWidth, getContext());
        gridViewA.setLayoutParams(approvedLayoutParams);

        gridAdapter = new GridViewAdapter(activity, R.layout.grid_item_layout, approvedSelfies);
        gridViewA.setAdapter(gridAdapter);

        // The listener matches the pending one step for step: position 20 gives the fixed dialog,
        // and any other position gives the item dialog with badge clearing.
        gridViewA.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                //the item at position 20 shows the "no more selfies" dialog
                if(position == 20){
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(R.string.no_more_title);

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(R.string.no_more_selfies);
                    final Bitmap image_bm = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.screen);
                    img.setImageBitmap(image_bm);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else{
                    // The item comes from approvedSelfies through this grid's own adapter, not
                    // from the shared gridAdapter field.
                    final Gallery item = (Gallery)parent.getItemAtPosition(position);
                    //Create a new dialog with item information and open it when item is pressed
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(item.getGalleryTitle());

                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(item.getGalleryRequiredText());

                    final TextView reward = (TextView) dialog.findViewById(R.id.image_reward);
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();

                    reward.setText(formatter.format(item.getGalleryRewardAmount()));
                    final TextView status = (TextView) dialog.findViewById(R.id.image_status);
                    final ImageView icon = (ImageView) dialog.findViewById(R.id.status_icon);
                    String image_status = item.getGalleryStatus();
                    String stat = "Status: " + image_status;
                    status.setText(stat);

                    if(image_status.equals("pending"))
                    {
                        icon.setImageResource(R.drawable.pendingicon);
                    }
                    else if(image_status.equals("rejected"))
                    {
                        icon.setImageResource(R.drawable.declinedicon);
                    }
                    else if(image_status.equals("accepted"))
                    {
                        icon.setImageResource(R.drawable.approvedicon);
                    }
                    else
                    {
                        icon.setImageResource(R.drawable.uploadingicon);
                    }

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final String file_location = item.getGalleryFileLoc();
                    Glide.with(activity)
                            .load(file_location)
                            .signature(new StringSignature(file_location))
                            .into(img);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Gallery.updateUnbadgeByTaskId(item.getGalleryTaskId());

                            // Same index arithmetic as the pending grid: position minus first
                            // visible position picks the on-screen cell whose badge is hidden.
                            final View black_dot = (ImageView) parent.getChildAt(position - parent.getFirstVisiblePosition()).findViewById(R.id.badge);
                            black_dot.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        //Declined Status
        gridViewD = (GridView) fragview.findViewById(R.id.gridView_declined);
        // The declined section queries the "rejected" status; the icon branch below maps the same
        // string to the declined icon.
        final List<Gallery> declinedSelfies = Gallery.getSelfiesFromStatus("rejected");

        Integer declinedSize = declinedSelfies.size();
        gridViewD.setNumColumns(declinedSize);
        Integer declinedWidth = declinedSize*105;
        ViewGroup.LayoutParams declinedLayoutParams = gridViewD.getLayoutParams();
        declinedLayoutParams.width = convertDpToPixels(declinedWidth, getContext());
        gridViewD.setLayoutParams(declinedLayoutParams);

        // This adapter replaces the approved one in gridAdapter, while gridViewD keeps its own
        // reference to it.
        gridAdapter = new GridViewAdapter(activity, R.layout.grid_item_layout, declinedSelfies);
        gridViewD.setAdapter(gridAdapter);

        gridViewD.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                //the item at position 20 shows the "no more selfies" dialog
                if(position == 20){
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(R.string.no_more_title);

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(R.string.no_more_selfies);
                    final Bitmap image_bm = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.screen);
                    img.setImageBitmap(image_bm);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else{
                    // The item is read from declinedSelfies through this grid's adapter and shown
                    // with the same dialog layout as the other grids.
                    final Gallery item = (Gallery)parent.getItemAtPosition(position);
                    //Create a new dialog with item information and open it when item is pressed
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(item.getGalleryTitle());

                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(item.getGalleryRequiredText());

                    final TextView reward = (TextView) dialog.findViewById(R.id.image_reward);
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();

                    reward.setText(formatter.format(item.getGalleryRewardAmount()));
                    final TextView status = (TextView) dialog.findViewById(R.id.image_status);
                    final ImageView icon = (ImageView) dialog.findViewById(R.id.status_icon);
                    String image_status = item.getGalleryStatus();
                    String stat = "Status: " + image_status;
                    status.setText(stat);

                    if(image_status.equals("pending"))
                    {
                        icon.setImageResource(R.drawable.pendingicon);
                    }
                    else if(image_status.equals("rejected"))
                    {
                        icon.setImageResource(R.drawable.declinedicon);
                    }
                    else if(image_status.equals("accepted"))
                    {
                        icon.setImageResource(R.drawable.approvedicon);
                    }
                    else
                    {
                        icon.setImageResource(R.drawable.uploadingicon);
                    }

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final String file_location = item.getGalleryFileLoc();
                    Glide.with(activity)
                            .load(file_location)
                            .signature(new StringSignature(file_location))
                            .into(img);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clearing the badge works the same for declined items: storage first,
                            // then the tapped cell's dot, then dismiss.
                            Gallery.updateUnbadgeByTaskId(item.getGalleryTaskId());

                            final View black_dot = (ImageView) parent.getChildAt(position - parent.getFirstVisiblePosition()).findViewById(R.id.badge);
                            black_dot.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        //Started Status
        gridViewS = (GridView) fragview.findViewById(R.id.gridView_started);
        // A new ArrayList merges two query results, uploading items first and uploaded items
        // after, so the column count and width cover both.
        final List<Gallery> startedSelfies = new ArrayList<>();
        startedSelfies.addAll(Gallery.getSelfiesFromStatus("uploading"));
        startedSelfies.addAll(Gallery.getSelfiesFromStatus("uploaded"));

        Integer startedSize = startedSelfies.size();
        gridViewS.setNumColumns(startedSize);
        Integer startedWidth = startedSize*105;
        ViewGroup.LayoutParams startedLayoutParams = gridViewS.getLayoutParams();
        startedLayoutParams.width = convertDpToPixels(startedWidth, getContext());
        gridViewS.setLayoutParams(startedLayoutParams);

        // Last reassignment of gridAdapter, so it ends up holding the started grid's adapter.
        gridAdapter = new GridViewAdapter(activity, R.layout.grid_item_layout, startedSelfies);
        gridViewS.setAdapter(gridAdapter);

        gridViewS.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                //the item at position 20 shows the "no more selfies" dialog
                if(position == 20){
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(R.string.no_more_title);

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(R.string.no_more_selfies);
                    final Bitmap image_bm = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.screen);
                    img.setImageBitmap(image_bm);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else{
                    // The item comes from the merged list, so its stored status is either
                    // uploading or uploaded.
                    final Gallery item = (Gallery)parent.getItemAtPosition(position);
                    //Create a new dialog with item information and open it when item is pressed
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selfie_dialog);
                    dialog.setCancelable(true);

                    final TextView title = (TextView) dialog.findViewById(R.id.image_title);
                    title.setText(item.getGalleryTitle());

                    final TextView requirements = (TextView) dialog.findViewById(R.id.gallery_req);
                    requirements.setText(item.getGalleryRequiredText());

                    final TextView reward = (TextView) dialog.findViewById(R.id.image_reward);
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();

                    reward.setText(formatter.format(item.getGalleryRewardAmount()));
                    final TextView status = (TextView) dialog.findViewById(R.id.image_status);
                    final ImageView icon = (ImageView) dialog.findViewById(R.id.status_icon);
                    String image_status = item.getGalleryStatus();
                    // The text is fixed to "Status: uploading" for both uploading and uploaded
                    // items, while the icon below still checks the real status; both values reach
                    // the else branch and get the uploading icon.
                    String stat = "Status: uploading";
                    status.setText(stat);

                    if(image_status.equals("pending"))
                    {
                        icon.setImageResource(R.drawable.pendingicon);
                    }
                    else if(image_status.equals("rejected"))
                    {
                        icon.setImageResource(R.drawable.declinedicon);
                    }
                    else if(image_status.equals("accepted"))
                    {
                        icon.setImageResource(R.drawable.approvedicon);
                    }
                    else
                    {
                        icon.setImageResource(R.drawable.uploadingicon);
                    }

                    final ImageView img = (ImageView) dialog.findViewById(R.id.image_view);
                    final String file_location = item.getGalleryFileLoc();
                    Glide.with(activity)
                            .load(file_location)
                            .signature(new StringSignature(file_location))
                            .into(img);

                    final Button button = (Button) dialog.findViewById(R.id.close_preview);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Same close-button order as the other grids: storage badge cleared by
                            // task id, on-screen dot hidden, then dismiss.
                            Gallery.updateUnbadgeByTaskId(item.getGalleryTaskId());

                            final View black_dot = (ImageView) parent.getChildAt(position - parent.getFirstVisiblePosition()).findViewById(R.id.badge);
                            black_dot.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        //hide the statuses that don't have anything in them.
        if(pendingSelfies.isEmpty()){
            // GONE removes the header, divider and horizontal scroll view from layout, so an empty
            // section takes no space; the else branch sets VISIBLE explicitly.
            fragview.findViewById(R.id.status_pending).setVisibility(View.GONE);
            fragview.findViewById(R.id.line1).setVisibility(View.GONE);
            fragview.findViewById(R.id.horView_pending).setVisibility(View.GONE);
        }
        else{
            fragview.findViewById(R.id.status_pending).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.horView_pending).setVisibility(View.VISIBLE);
        }

        if(approvedSelfies.isEmpty()){
            // Same rule for the approved section: its header, line2 divider and scroll view
            // collapse when approvedSelfies is empty.
            fragview.findViewById(R.id.status_approved).setVisibility(View.GONE);
            fragview.findViewById(R.id.line2).setVisibility(View.GONE);
            fragview.findViewById(R.id.horView_approved).setVisibility(View.GONE);
        }
        else{
            fragview.findViewById(R.id.status_approved).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.line2).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.horView_approved).setVisibility(View.VISIBLE);
        }

        if(declinedSelfies.isEmpty()){
            // The declined header, line3 divider and scroll view collapse when no rejected selfies
            // were found.
            fragview.findViewById(R.id.status_declined).setVisibility(View.GONE);
            fragview.findViewById(R.id.line3).setVisibility(View.GONE);
            fragview.findViewById(R.id.horView_declined).setVisibility(View.GONE);
        }
        else{
            fragview.findViewById(R.id.status_declined).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.line3).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.horView_declined).setVisibility(View.VISIBLE);
        }

        if(startedSelfies.isEmpty()){
            // The started section is hidden only when both the uploading and the uploaded queries
            // returned nothing.
            fragview.findViewById(R.id.status_started).setVisibility(View.GONE);
            fragview.findViewById(R.id.line4).setVisibility(View.GONE);
            fragview.findViewById(R.id.horView_started).setVisibility(View.GONE);
        }
        else{
            fragview.findViewById(R.id.status_started).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.line4).setVisibility(View.VISIBLE);
            fragview.findViewById(R.id.horView_started).setVisibility(View.VISIBLE);
        }


        //display the no selfies taken yet dialog if there are no selfies
        if(startedSelfies.isEmpty() && pendingSelfies.isEmpty() && approvedSelfies.isEmpty() &&
                declinedSelfies.isEmpty() ){
            // Shown only when all four lists are empty; a single selfie in any section hides it.
            fragview.findViewById(R.id.gallery_empty).setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the message's space in the layout, unlike the GONE used for the
            // empty sections.
            fragview.findViewById(R.id.gallery_empty).setVisibility(View.INVISIBLE);
        }

        return fragview;
    }

    /**
     * Converts density-independent pixels to pixels using the display density, and the int cast
     * drops the fraction; for example, 315 dp at density 1.5 gives 472.5, returned as 472.
     */
    public static int convertDpToPixels(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    @Override
    public void onDetach() {
        // The superclass detach runs before the field is cleared.
        super.onDetach();
        try {
            // Looks up the field named mChildFragmentManager on the support Fragment class, and
            // setAccessible lifts Java access checks so it can be set to null for this instance.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Each failure is only logged at verbose level and swallowed, so detaching always
            // finishes whether or not the field was cleared.
            Log.v("fragment error", "no such field");

        } catch (IllegalAccessException e) {
            Log.v("fragment error", "runtime exception");
        }
        catch (Exception e) {
            Log.v("fragment error", e.toString());
        }

    }
}
