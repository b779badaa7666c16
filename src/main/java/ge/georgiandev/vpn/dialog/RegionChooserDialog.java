/*
 * Loads the list of server regions and lets the user pick one. loadRegions posts the access token
 * and the desired protocol as JSON to the API's zone endpoint. A reply whose JSON code is 200 has
 * its result codes turned into Region objects, kept when ApiClient reports them available, and
 * handed to a RegionListAdapter on the UI thread. Network failures and rejected replies retry
 * through three counters until the dialog is dismissed. A tap in the adapter arrives at
 * onRegionSelected, which tells the host and closes the dialog.
 */
package ge.georgiandev.vpn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import vpn.shared.core.api.model.Region;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.adapter.RegionListAdapter;
import ge.georgiandev.vpn.helpers.ApiClient;
import ge.georgiandev.vpn.helpers.AppPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionChooserDialog extends DialogFragment implements RegionListAdapter.RegionSelectListener {
    public static final String TAG = RegionChooserDialog.class.getSimpleName();
    /**
     * Content type of the POST body built in loadRegions.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    ProgressBar regionsProgressBar;
    TextView noServerTv;
    RecyclerView regionsRecyclerView;

    private RegionListAdapter adapter;
    private RegionChooserListener listener;

    /**
     * requestFailures counts network failures and rolls over at 3. exceptionRetries counts
     * rejected responses and also rolls over at 3. Each rollover adds one to serverFailures, and
     * dismiss() is called when that reaches 3. Nine network failures in a row reach it.
     */
    int requestFailures = 0;
    int serverFailures = 0;
    int exceptionRetries = 0;
    int fetchAttempts;

    public static RegionChooserDialog newInstance() {
        RegionChooserDialog frag = new RegionChooserDialog();
        // The arguments bundle is empty, because the dialog needs no input to start.
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
        ApiClient.getClient(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_list, container);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // listener stays null when the host does not implement RegionChooserListener;
        // onRegionSelected calls it without a check, so the host must implement it.
        if (ctx instanceof RegionChooserListener) {
            listener = (RegionChooserListener) ctx;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ButterKnife.bind(this, v);

        // The adapter is set before loadRegions so that the response callback has an adapter to
        // fill.
        regionsRecyclerView.setHasFixedSize(true);
        regionsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RegionListAdapter(getContext(), this);
        regionsRecyclerView.setAdapter(adapter);
        loadRegions();
    }

    public void show(FragmentManager manager, String aTag) {

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, aTag);
        ft.commitAllowingStateLoss();
    }

    private void showLoading() {
        regionsProgressBar.setVisibility(View.VISIBLE);
        regionsRecyclerView.setVisibility(View.INVISIBLE);
    }

    private void showRegions() {
        regionsProgressBar.setVisibility(View.GONE);
        regionsRecyclerView.setVisibility(View.VISIBLE);
    }

    private void loadRegions() {
        // The spinner is shown on every attempt, including retries, which start on the network
        // thread: the views are changed on the UI thread.
        regionsProgressBar.post(this::showLoading);

        if (getActivity() == null) {
            return;
        }

        final OkHttpClient client = ApiClient.getClient(getActivity().getApplicationContext());
        // Idle pooled connections are closed before each attempt, so a retry does not reuse one
        // left from an earlier attempt.
        client.connectionPool().evictAll();

        // A detached fragment has no context; this attempt then ends with the spinner shown and no
        // retry.
        if (getContext() == null)
            return;
        String accessToken = AppPrefs.getAccessToken(getContext().getApplicationContext());
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("access_token", accessToken);
            json.put("desired_protocol", AppPrefs.getDesiredProtocol(getContext().getApplicationContext()));
        } catch (Exception ex) {
        }

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        // The base URL is joined to "zone" with nothing in between, so any slash must come from
        // the base.
        String baseUrl = AppPrefs.getApiBaseUrl(getContext().getApplicationContext());
        Request request = new Request.Builder()
                .url(baseUrl + "zone")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Runs on OkHttp's callback thread. For example, the first two failures retry at
                // once, and the third resets this counter and calls onRetriesExhausted.
                requestFailures++;

                if (requestFailures >= 3) {
                    requestFailures = 0;
                    onRetriesExhausted();
                } else
                    loadRegions();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {

                // The body can be read only once, so it is kept as a string and parsed twice
                // below.
                String responseString = response.body().string();
                // Any response clears the network counter before the body is checked.
                requestFailures = 0;
                try {
                    JSONObject jsonResult = new JSONObject(responseString);
                    // The JSON code field decides success, not the HTTP status; a missing field or
                    // any code other than 200 lands in the catch.
                    int code = jsonResult.getInt("code");

                    if (code != 200) {
                        throw new Exception("result was not successfull");
                    }
                    // A good reply resets the rejection and server counters, so later failures
                    // count again from zero.
                    exceptionRetries = 0;
                    serverFailures = 0;
                    fetchAttempts = 0;
                    final JSONArray regionArr = new JSONObject(responseString).getJSONArray("result");
                    final List<Region> regions = new ArrayList<>();

                    for (int i = 0; i < regionArr.length(); i++) {

                        // Codes that ApiClient cannot map, or that it reports unavailable, are
                        // dropped; an empty result still shows Best and Random.
                        String regionCode = regionArr.getString(i);
                        Region r = ApiClient.regionFromCode(regionCode);
                        if (r != null) {
                            if (ApiClient.isRegionAvailable(regionCode, getContext().getApplicationContext()))
                                regions.add(r);
                        }
                    }
                    // The adapter and the views are changed only on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addRegions(regions);
                            showRegions();
                        }
                    });
                } catch (Exception e) {
                    // Parse errors and rejected codes both count toward exceptionRetries.
                    onRequestFailed();
                }
            }
        });
    }

    private void onRequestFailed() {
        // Example: the first two rejections retry, and the third resets exceptionRetries to 0 and
        // counts one server failure.
        exceptionRetries++;
        if (exceptionRetries >= 3) {
            exceptionRetries = 0;
            onRetriesExhausted();
        } else {
            loadRegions();
        }
    }

    private void onRetriesExhausted() {
        // The third call dismisses the dialog; the earlier calls clear requestFailures and start a
        // new attempt.
        serverFailures++;

        if (serverFailures >= 3) {
            dismiss();
        } else {
            requestFailures = 0;
            loadRegions();
        }
    }

    @Override
    public void onRegionSelected(Region r) {

        // The host is told before dismiss() is called.
        listener.onRegionChosen(r);
        dismiss();
    }

    /**
     * onRegionChosen receives the tapped Region, or for Random the region that was drawn.
     */
    public interface RegionChooserListener {
        void onRegionChosen(Region r);

        void onRegionSelectedPlaceholderUnused();
    }
}
