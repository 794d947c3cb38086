package com.valrirel.pysandroid;

import android.content.Intent;
import android.widget.EditText;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.NewLoginActivity;
import com.valrirel.pysandroid.database.models.SelfieTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchWalk extends AppTestCase {
    @Test
    public void walk() throws Exception {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("seed@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("seedpass");
        login.findViewById(R.id.login_button).performClick();
        Intent mainIntent = waitForActivity(MainActivity.class);
        MainActivity main = (MainActivity) launch(mainIntent).get();
        waitFor(() -> !MainActivity.synchInProgress);
        settle(1000);
        System.out.println("services " + runStartedServices());
        settle(1000);
        for (SelfieTask t : SelfieTask.getAllSelfieTasks()) System.out.println(t.getTitle() + " " + t.getStatus() + " " + t.getImage());
        org.robolectric.shadows.ShadowLog.stream = System.out; for (String t : new String[]{"GenericRequest","Glide","DecodeJob","EngineRunnable","Downsampler","Engine","ImageHeaderParser","StreamEncoder","ImageVideoDecoder"}) org.robolectric.shadows.ShadowLog.setLoggable(t, android.util.Log.VERBOSE); main.findViewById(R.id.action_home).performClick(); settle(3000); snap(main, "w-home");
        android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.selfie_task_recycler_view);
        android.widget.ImageView iv = (android.widget.ImageView) rv.getChildAt(0).findViewById(R.id.task_image);
        com.bumptech.glide.request.Request r = (com.bumptech.glide.request.Request) iv.getTag();
        System.out.println("GLIDE " + iv.getDrawable() + " w=" + iv.getWidth() + " req=" + r + " failed=" + r.isFailed() + " running=" + r.isRunning() + " complete=" + r.isComplete());
        main.findViewById(R.id.action_gallery).performClick(); settle(300); snap(main, "w-gallery");
        main.findViewById(R.id.action_bank).performClick(); settle(300); snap(main, "w-bank");
        main.findViewById(R.id.action_settings).performClick(); settle(300); snap(main, "w-settings");
    }
}
