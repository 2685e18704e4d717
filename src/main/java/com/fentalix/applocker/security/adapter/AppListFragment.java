/*
 * Shows installed apps in a RecyclerView. onCreateView inflates the layout and calls loadApps.
 * loadApps runs AppInfo.reload off the main thread, then on the main thread builds the
 * AppListAdapter, attaches it, refreshes it and hides the progress bar. The fragment also gives
 * the host MainActivity a refresh listener, and for request code 111 it toggles the clicked item
 * once usage-stats permission is present. Both the listener and the result handler do nothing
 * until the adapter exists.
 */
package com.fentalix.applocker.security.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.AppConstants;
import com.fentalix.applocker.security.model.AppInfo;
import com.fentalix.applocker.security.screen.MainActivity;

public class AppListFragment extends Fragment {
    private View rootView;
    private Context context;
    private AppListAdapter adapter;
    /**
     * One AppInfo is filled by reload in the background and then handed to the adapter. The
     * adapter is created only after reload returns, so it never sees a half-filled loader.
     */
    private AppInfo appLoader = new AppInfo();
    private String tag = AppListFragment.class.getSimpleName();

    ProgressBar progressBar;

    private void loadApps() {
        // Looked up before the task starts because onPreExecute shows the progress bar.
        progressBar = rootView.findViewById(R.id.progressBar1);
        RecyclerView recyclerView = rootView.findViewById(R.id.rvApp);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        // Loads the installed apps off the main thread, then fills the list
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                appLoader.reload(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // adapter stays null until loading finishes, which is why the refresh listener and
                // onActivityResult test it first.
                adapter = new AppListAdapter(context, appLoader);
                adapter.host = AppListFragment.this;
                recyclerView.setAdapter(adapter);
                // The adapter and layout manager are set on the main thread in onPostExecute,
                // after the data is ready.
                recyclerView.setLayoutManager(layoutManager);
                adapter.refreshList();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        // Replaces the context stored in onAttach with the hosting activity.
        context = getActivity();
        loadApps();

        ((MainActivity) getActivity()).setRefreshListener(new MainActivity.RefreshListener() {
            @Override
            public void refresh() {
                // A refresh that arrives before loading completes finds no adapter, so it does
                // nothing and shows no toast.
                if (adapter != null) {
                    adapter.refreshList();
                    Toast.makeText(context, "Application Updated", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 is checked here; a result that arrives before loading has finished
        // finds no adapter and is ignored.
        if (requestCode == 111 && adapter != null) {
            // The outcome is decided by querying the usage-stats permission again, and resultCode
            // is not read. With the permission present, the clicked item is toggled. Without it,
            // only a log line is written.
            if (AppConstants.hasUsageStatsPermission(context)) {
                Log.e(tag, "resultCode == RESULT_OK");
                adapter.toggleClickedItem();
            } else {
                Log.e(tag, "resultCode == RESULT_CANCELLED");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
