/*
 * Lists the stored push log in a RecyclerView and, when a log URL is configured, lets the toolbar
 * button upload it. onCreateView starts a worker thread that builds the PushViewModel, drops
 * entries older than seven days, records uploadCutoff and reads the pushes, then hands the list to
 * the adapter on the UI thread. uploadLog sends the store's JSON as the tag of a cacheable POST
 * through the BackgroundService, and publishResult receives the response. On status 201,
 * publishResult deletes entries older than uploadCutoff on another thread and calls onBackPressed
 * on MainActivity. The host must implement LogFragmentListener, or onAttach throws.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.bosch.app.cosa.util.logging.PushViewModel;

import de.adac.porta.II.R;

import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.ResultListener;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;
import app.util.ViewUtils;

import adapters.LogAdapter;

import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment must implement the
 * {@link LogFragment.LogFragmentListener} interface to handle interaction events.
 *
 */
public class LogFragment extends Fragment implements
        View.OnClickListener,
        ResultListener {

    /**
     * Created on the loader thread in onCreateView, so it stays null until that thread has run;
     * uploadLog does nothing while it is null.
     */
    private PushViewModel logStore;
    /**
     * Assigned in onCreateView, but it gets its adapter only when the loaded list arrives.
     */
    private RecyclerView recyclerView;

    /** Time taken just before the pushes that an upload sends were read. */
    private Date uploadCutoff;

    /**
     * Held only between onAttach and onDetach; the interface declares no methods.
     */
    private LogFragmentListener listener;

    public interface LogFragmentListener {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LogFragmentListener) {
            listener = (LogFragmentListener) context;
        }
        else {
            // Attaching to a host that does not implement LogFragmentListener fails at once.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_log, container, false);
        recyclerView = v.findViewById(R.id.logRecyclerView);
        // The adapter starts empty and is filled by the loader thread.
        LogAdapter adapter = new LogAdapter(getContext());

        final android.app.Application app = requireActivity().getApplication();
        // The store is opened and read off the main thread, so the view is returned before the
        // list has loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                logStore = new PushViewModel(app);
                // Seven days in milliseconds is 1000*60*60*24*7 = 604,800,000, which still fits in
                // an int; entries older than now minus that span are deleted before the read.
                logStore.deleteBefore(new Date(new Date().getTime() - 1000*60*60*24*7));
                // Taken just before getPushes, so a later deleteBefore(uploadCutoff) removes the
                // pushes stored up to this moment and keeps any that arrive afterwards.
                uploadCutoff = new Date();
                final List list = logStore.getPushes();
                // Adapter changes must happen on the UI thread.
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(list);
                        recyclerView.setAdapter(adapter);
                    }
                });
            }
        }).start();

        // The layout manager is set at once, while the adapter comes later from the loader thread.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        MainActivity activity = MainActivity.getInstance();
        if(activity != null) {
            ParameterModel model = AppSession.getInstance().getParameters();
            // The upload button is wired only when MainActivity exists and the parameters hold a
            // non-empty LOG URL.
            if (model.getUrl(ParameterModel.URL_TYPE.LOG) != null && !AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.LOG).isEmpty()) {
                activity.setLeftButtonListener(this);
                // The toolbar button is labelled with the fa_plane string.
                activity.setToolbarButtonText(getString(de.adac.porta.II.R.string.fa_plane));
            }
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // Only the toolbar button, registered through setLeftButtonListener, starts an upload.
        if(view.getId()==R.id.toolbarButton) {
            uploadLog();
        }
    }

    private void uploadLog() {
        ParameterModel model = AppSession.getInstance().getParameters();
        // Nothing happens before the loader thread has created logStore, or when there are no
        // parameters.
        if(logStore != null && model != null) {
            String json = logStore.toJson();
            // A null JSON means there is nothing to send; the user gets a toast and no request is
            // made.
            if(json == null) {
                Toast.makeText(getContext(), "Keine Elemente zum Übertragen vorhanden.", Toast.LENGTH_LONG).show();
                return;
            }
            // The JSON body travels as the request tag, the request is cacheable, and this
            // fragment receives the result in publishResult.
            ApiRequest request = new ApiRequest();
            request.setUrl(model.getUrl(ParameterModel.URL_TYPE.LOG));
            request.setCacheable(true);
            request.setListener(this);
            request.setTag(json);
            request.setMethod(NetworkTask.HttpMethod.POST);
            BackgroundService service = AppSession.getInstance().getBackgroundService();
            // Without a BackgroundService the request is dropped silently.
            if(service != null) {
                service.sendRequest(request);
            }
        }
    }

    @Override
    public void publishResult(ResponseData response, SecurityHeader header) {
        // Only HTTP 201 counts as success. Any other code shows that code and its message, and a
        // null response shows "unbekannt".
        if(response == null || response.getStatusCode() != 201) {
            Toast.makeText(getContext(), "Fehler bei Übertragen: " + (response != null ? (response.getStatusCode() + " - " + response.getMessage()) : "unbekannt"), Toast.LENGTH_LONG).show();
        } else {
            // uploadCutoff is copied here so the delete thread uses the value current at response
            // time; if the list was never loaded, the cutoff is null and nothing is deleted.
            final Date cutoff = uploadCutoff;
            if (cutoff != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Deleting everything older than the read of the uploaded pushes empties
                        // the uploaded log, on its own thread.
                        logStore.deleteBefore(cutoff);
                    }
                }).start();
            }
            // The success toast and the back navigation run on the UI thread, and both are skipped
            // when MainActivity is gone.
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(MainActivity.getInstance()!=null) {
                        Toast.makeText(MainActivity.getInstance(), "Pushlog wurde erfolgreich übertragen.", Toast.LENGTH_LONG).show();
                        MainActivity.getInstance().onBackPressed();
                    }
                }
            });
        }
    }
}
