/*
 * Shows every stored selfie task in a vertical RecyclerView, or a no-tasks message when there are
 * none. onCreateView loads the tasks and sets the first visibility. onResume reloads them and
 * installs a fresh adapter each time the fragment becomes active, relying on recyclerView having
 * been assigned in onCreateView. onDetach clears the support library's child fragment manager
 * field by reflection and logs any failure.
 */
package com.valrirel.pysandroid.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.SelfieTaskViewAdapter;

import java.lang.reflect.Field;
import java.util.List;

public class HomeFragment extends Fragment {
    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;

    public static Fragment newInstance() {return new HomeFragment();}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View fragview = inflater.inflate(R.layout.activity_home, container, false);

        // Tasks are read once here; later changes only show up through the reload in onResume.
        List<SelfieTask> selfieTasks = SelfieTask.getAllSelfieTasks();
        recyclerView = (RecyclerView) fragview.findViewById(R.id.selfie_task_recycler_view);
        TextView no_tasks = (TextView) fragview.findViewById(R.id.no_tasks);

        //If selfie list is empty display the no selfies yet text
        if(selfieTasks.isEmpty()){
            no_tasks.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
        else {
            //Get the selfies and display them as list items in the recycler view.
            no_tasks.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // The layout manager is set only in this non-empty branch, which is why onResume adds
            // one when it is missing.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            SelfieTaskViewAdapter adapter = new SelfieTaskViewAdapter(getActivity(), selfieTasks);
            recyclerView.setAdapter(adapter);
            // Declares that item changes won't resize the RecyclerView, letting it skip
            // remeasuring itself.
            recyclerView.setHasFixedSize(true);
        }

        return fragview;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads tasks on every resume and installs a fresh adapter, so changes made while paused
        // appear, also when the view was made with no tasks.
        List<SelfieTask> selfieTasks = SelfieTask.getAllSelfieTasks();
        // An empty reload only logs, so the visibility set earlier stays as it was, yet an adapter
        // over the empty list is still installed below.
        if(selfieTasks.isEmpty()){
            Log.d("HomeFragment", "selfietasks is empty!!");
        } else {
            getView().findViewById(R.id.no_tasks).setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // Needed when the view was first created with no tasks, since no layout manager was
            // attached then.
            if (recyclerView.getLayoutManager() == null) recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        SelfieTaskViewAdapter adapter = new SelfieTaskViewAdapter(getActivity(), selfieTasks);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Same reflective clearing as in GalleryFragment; each exception is logged at verbose
            // level and then ignored.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            Log.v("fragment error", "no such field");

        } catch (IllegalAccessException e) {
            Log.v("fragment error", "runtime exception");
        }
        catch (Exception e) {
            Log.v("fragment error", e.toString());
        }
    }
}
