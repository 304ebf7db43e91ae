package com.bosch.app.cosa.util.logging;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import org.json.JSONArray;

import java.util.Date;
import java.util.List;

import app.push2.PushDao;
import app.push2.PushDatabase;
import app.push2.PushMessage;

/**
 * The log of received pushes, kept in the PushDatabase. Its calls block, so they are made off the
 * main thread.
 */
public class PushViewModel extends AndroidViewModel {
    private final PushDao pushDao;
    private List pushes;

    public PushViewModel(Application application) {
        super(application);
        pushDao = PushDatabase.getInstance(application).pushDao();
    }

    public long insertPush(PushMessage push) {
        return pushDao.insert(push);
    }

    public void deleteBefore(Date deadline) {
        pushDao.deleteReceivedBefore(deadline);
    }

    /**
     * Newest first.
     */
    public List getPushes() {
        pushes = pushDao.getAll();
        return pushes;
    }

    /**
     * The pushes last read by getPushes (read now if none were) as a JSON array, newest first;
     * null when there are none. LogFragment calls it on the main thread, after its loading thread
     * has read them.
     */
    public String toJson() {
        List pushes = this.pushes != null ? this.pushes : getPushes();
        if (pushes.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Object push : pushes) {
            array.put(((PushMessage) push).toJson());
        }
        return array.toString();
    }
}
