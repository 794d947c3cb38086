/*
 * Queues image downloads for locally stored selfie tasks and selfies, on a background thread
 * started by the constructor. Creating the object is the only entry point and starts the work at
 * once. Each task whose status is "new" becomes one DownLoadFiles batch: the photo of each of its
 * description screens, then the task's own image. Each selfie returned by getAllSelfiesToDownload
 * becomes its own single-image batch.
 */
package com.valrirel.pysandroid.threads;

import android.app.Activity;
import android.os.Debug;

import com.valrirel.pysandroid.database.models.DescriptionScreen;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.interfaces.DownloadCallback;
import com.valrirel.pysandroid.utilities.DownLoadFiles;
import com.valrirel.pysandroid.utilities.DownloadableImage;

import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

    private DownloadCallback m_cb;
    private Activity m_activity;

    /**
     * The callback and activity are stored before the thread starts, so downloadSyncData always
     * sees them set.
     */
    public DownloadTask(DownloadCallback cb, Activity activity) {
        m_cb = cb;
        m_activity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Debug.isDebuggerConnected()) {
                    Debug.waitForDebugger();
                }
                downloadSyncData();
            }
        }).start();

    }

    /**
     * Runs on the worker thread and starts one DownLoadFiles per qualifying task or selfie, not
     * one for the whole run.
     */
    private void downloadSyncData() {
        List<SelfieTask> selfieTasks = SelfieTask.getAllSelfieTasks();
        for (int i = 0; i < selfieTasks.size(); i++) {

            List<DownloadableImage> images = new ArrayList<>();
            String status = selfieTasks.get(i).getStatus();
            // Tasks with any status other than "new" get no downloads.
            if (status.equals("new")) {
                String image_url = selfieTasks.get(i).getImage();
                int taskID = selfieTasks.get(i).getTaskId();
                List<DescriptionScreen> descriptionScreens = DescriptionScreen.getAllTaskScreens(taskID);
                for (int j = 0; j < descriptionScreens.size(); j++) {
                    String description_image_url = descriptionScreens.get(j).getScreenPhotoUrl();
                    // Screen images are keyed by screenID and carry a null callback.
                    images.add(new DownloadableImage(taskID, description_image_url,
                            "DescriptionScreen", descriptionScreens.get(j).getScreenID(), "screenID", "photo_url", null));
                }

                // The task image is added last and is the only entry in the batch given m_cb; a
                // task with three screens yields four entries, with the callback on the fourth.
                images.add(new DownloadableImage(taskID, image_url, "SelfieTask",
                        taskID, "taskID", "photo_url", m_cb));
                new DownLoadFiles(images, m_activity);

            }
        }
        List<Selfie> selfies = Selfie.getAllSelfiesToDownload();
        for (int i = 0; i < selfies.size(); i++) {
            List<DownloadableImage> images = new ArrayList<>();
            Selfie selfie = selfies.get(i);
            String image_url = selfie.getPhotoUrl();
            // Selfie images use "selfie_task" and "local" as their column arguments and never
            // carry the callback.
            images.add(new DownloadableImage(selfie.getSelfieTaskId(), image_url, "Selfie",
                    selfie.getSelfieId(), "selfie_task", "local", null));
            new DownLoadFiles(images, m_activity);
        }

    }
}
