/*
 * Shows a list of regions in a RecyclerView, with two fixed entries, Best and Random, ahead of the
 * regions passed to addRegions. Each row shows a title and a flag drawable, and shows a mark when
 * its code equals the region stored in AppPrefs. A tap stores a region code in AppPrefs and then
 * posts the chosen Region to the RegionSelectListener on the main thread through handler; Random
 * first draws one of the fetched regions. A static table maps short codes to display names and
 * drawables.
 */
package ge.georgiandev.vpn.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import vpn.shared.core.api.model.Region;
import vpn.shared.core.ui.RegionInfo;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.helpers.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class RegionListAdapter extends RecyclerView.Adapter<RegionListAdapter.ViewHolder> {

    /**
     * Receives the chosen Region; every tap branch reaches it through handler rather than calling
     * it directly.
     */
    private RegionSelectListener listener;
    /**
     * Built on the context's main looper, so listener calls run on the main thread after the click
     * handler has returned and the preference has been written.
     */
    Handler handler;
    /**
     * Row order is Best at index 0, Random at index 1, then the fetched regions; the random draw
     * in onBindViewHolder relies on this order. The list starts empty, so getItemCount is 0 until
     * addRegions runs.
     */
    private List<Region> regions = new ArrayList<>();
    private Context context;

    public RegionListAdapter(Context ctx, RegionSelectListener listener) {
        this.listener = listener;

        // From API 21 up a default OkHttpClient is built; below that, a connection spec is built
        // from MODERN_TLS with TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 appended when the list lacks
        // it, and a client is built with only that spec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new OkHttpClient();
        } else {
            // The cipher list is copied into a new ArrayList so that the suite can be appended to
            // it.
            List<CipherSuite> cipherSuites = new ArrayList<>(ConnectionSpec.MODERN_TLS.cipherSuites());

            if (!cipherSuites.contains(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)) {
                cipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
            }

            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .cipherSuites(cipherSuites.toArray(new CipherSuite[0]))
                    .build();

            new OkHttpClient.Builder()
                    .connectionSpecs(Collections.singletonList(cs))
                    .build();
        }
        context = ctx;

        // ctx must be non-null here, because getMainLooper is called on it.
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Region region = regions.get(position);
        final String code = region.getCode();
        final String title = region.getTitle();
        final int icon = region.getIconRes();

        // The stored selection is read on every bind, so after notifyDataSetChanged the mark
        // follows the latest stored code; INVISIBLE keeps the mark's space in the row.
        if (code.equals(AppPrefs.getSelectedRegion(context.getApplicationContext())))
            holder.locationSelectedIv.setVisibility(View.VISIBLE);
        else
            holder.locationSelectedIv.setVisibility(View.INVISIBLE);

        holder.regionTitle.setText(title);
        holder.locationIconIv.setImageResource(icon);
        // The listener captures this row's region and code at bind time, so a recycled holder gets
        // a new listener for its new row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Best stores its own code "optimized" and hands the Best entry itself to the
                // listener.
                if (code.equals("optimized")) {
                    AppPrefs.setSelectedRegion(context.getApplicationContext(), code);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onRegionSelected(region);
                        }
                    });
                } else if (code.equals("random")) {

                    // indices 0 and 1 hold the "Best" and "Random" entries
                    Random rand = new Random();
                    // Indices 0 and 1 are redrawn until a fetched region comes up. With 5 rows,
                    // the pick lands in 2..4. The stored selection is that region's own code,
                    // never "random". With no fetched region, Best (index 0) is taken.
                    int randIndex = rand.nextInt(regions.size());
                    while ((randIndex == 0 && regions.size() > 2) || randIndex == 1) {
                        // A new Random is made on each redraw. The loop ends because any list
                        // larger than 2 has an index of 2 or more, and a list of exactly 2 accepts
                        // index 0.
                        rand = new Random();
                        randIndex = rand.nextInt(regions.size());
                    }
                    String randomCode = regions.get(randIndex).getCode();
                    AppPrefs.setSelectedRegion(context.getApplicationContext(), randomCode);
                    final Region selected = regions.get(randIndex);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onRegionSelected(selected);
                        }
                    });
                } else {
                    // A fetched region stores its own code and passes the tapped Region unchanged.
                    AppPrefs.setSelectedRegion(context.getApplicationContext(), code);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onRegionSelected(region);
                        }
                    });
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_item, parent, false);

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    /**
     * Each call appends Best and Random again before the new regions, so a second call adds
     * another Best and Random row after the first set. The elements of the passed list are copied
     * in by addAll, and the list itself is not held.
     */
    public void addRegions(List<Region> regions) {
        RegionListAdapter.this.regions.add(new Region("optimized", "Best", R.drawable.ic_flags_optimal));
        RegionListAdapter.this.regions.add(new Region("random", "Random", R.drawable.ic_random));
        RegionListAdapter.this.regions.addAll(regions);
        // Rebinds every row, which also refreshes each selection mark.
        notifyDataSetChanged();
    }

    /**
     * Called on the main thread with the Region a tap chose; for Random it is the drawn region,
     * not the Random entry.
     */
    public interface RegionSelectListener {
        public void onRegionSelected(Region r);
    }

    /**
     * ButterKnife.bind in the constructor fills the four package-private fields before
     * onCreateViewHolder returns the holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView cityLabel;
        TextView regionTitle;
        AppCompatImageView locationIconIv;
        AppCompatImageView locationSelectedIv;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Fixed table from short region codes to a display name and a flag drawable, filled once by
     * the instance initializer of an anonymous HashMap subclass when the class loads. Its keys for
     * Best and Random, "bs" and "rnd", differ from the "optimized" and "random" codes that
     * addRegions uses.
     */
    public static final Map<String, RegionInfo> regionNames = new HashMap<String, RegionInfo>() {
        {
            put("bs", new RegionInfo("Best", R.drawable.ic_flags_optimal));
            put("rnd", new RegionInfo("Random", R.drawable.ic_random));
            put("no", new RegionInfo("Norway", R.drawable.ic_flags_no));
            put("de", new RegionInfo("Germany", R.drawable.ic_flags_de));
            put("ru", new RegionInfo("Russia", R.drawable.ic_flags_ru));
            put("hk", new RegionInfo("Hong Kong", R.drawable.ic_flags_hk));
            put("jp", new RegionInfo("Japan", R.drawable.ic_flags_jp));
            put("dk", new RegionInfo("Denmark", R.drawable.ic_flags_dk));
            put("fr", new RegionInfo("France", R.drawable.ic_flags_fr));
            put("fi", new RegionInfo("Finland", R.drawable.ic_flags_fi));
            put("ua", new RegionInfo("Ukraine", R.drawable.ic_flags_ua));
            put("br", new RegionInfo("Brazil", R.drawable.ic_flags_br));
            put("se", new RegionInfo("Sweden", R.drawable.ic_flags_se));
            put("sg", new RegionInfo("Singapore", R.drawable.ic_flags_sg));
            put("gb", new RegionInfo("Great Britain", R.drawable.ic_flags_gb));
            put("id", new RegionInfo("Indonesia", R.drawable.ic_flags_id));
            put("ie", new RegionInfo("Ireland", R.drawable.ic_flags_ie));
            put("us", new RegionInfo("United States", R.drawable.ic_flags_us));
            put("ca", new RegionInfo("Canada", R.drawable.ic_flags_ca));
            put("in", new RegionInfo("India", R.drawable.ic_flags_in));
            put("ch", new RegionInfo("Switzerland", R.drawable.ic_flags_ch));
            put("mx", new RegionInfo("Mexico", R.drawable.ic_flags_mx));
            put("it", new RegionInfo("Italy", R.drawable.ic_flags_it));
            put("es", new RegionInfo("Spain", R.drawable.ic_flags_es));
            put("ar", new RegionInfo("Argentina", R.drawable.ic_flags_ar));
            put("au", new RegionInfo("Australia", R.drawable.ic_flags_au));
            put("cz", new RegionInfo("Czech", R.drawable.ic_flags_cz));
            put("ro", new RegionInfo("Romania", R.drawable.ic_flags_ro));
            put("tr", new RegionInfo("Turkey", R.drawable.ic_flags_tr));
            put("nl", new RegionInfo("Netherlands", R.drawable.ic_flags_nl));
            put("za", new RegionInfo("South Africa", R.drawable.ic_flags_za));
            put("pl", new RegionInfo("Poland", R.drawable.ic_flags_pl));
            put("my", new RegionInfo("Malaysia", R.drawable.ic_flags_my));
            put("vn", new RegionInfo("Vietnam", R.drawable.ic_flags_vn));
            put("ee", new RegionInfo("Estonia", R.drawable.ic_flags_ee));
            put("lt", new RegionInfo("Lithuania", R.drawable.ic_flags_lt));
            put("lv", new RegionInfo("Latvia", R.drawable.ic_flags_lv));
            put("be", new RegionInfo("Belgium", R.drawable.ic_flags_be));
            put("at", new RegionInfo("Austria", R.drawable.ic_flags_at));
            put("hu", new RegionInfo("Hungary", R.drawable.ic_flags_hu));
            put("gr", new RegionInfo("Greece", R.drawable.ic_flags_gr));
            put("hr", new RegionInfo("Croatia", R.drawable.ic_flags_hr));
            put("is", new RegionInfo("Iceland", R.drawable.ic_flags_is));
            put("bg", new RegionInfo("Bulgaria", R.drawable.ic_flags_bg));
            put("th", new RegionInfo("Thailand", R.drawable.ic_flags_th));
            put("tn", new RegionInfo("Tunisia", R.drawable.ic_flags_tn));
            put("ma", new RegionInfo("Morocco", R.drawable.ic_flags_ma));
            put("eg", new RegionInfo("Egypt", R.drawable.ic_flags_eg));
            put("ly", new RegionInfo("Libya", R.drawable.ic_flags_ly));
            put("by", new RegionInfo("Belarus", R.drawable.ic_flags_by));
            put("pt", new RegionInfo("Portugal", R.drawable.ic_flags_pt));
            put("lu", new RegionInfo("Luxembourg", R.drawable.ic_flags_lu));
            put("mc", new RegionInfo("Monaco", R.drawable.ic_flags_mc));
            put("cu", new RegionInfo("Cuba", R.drawable.ic_flags_cu));
            put("pa", new RegionInfo("Panama", R.drawable.ic_flags_pa));
            put("ec", new RegionInfo("Ecuador", R.drawable.ic_flags_ec));
            put("co", new RegionInfo("Colombia", R.drawable.ic_flags_co));
            put("uy", new RegionInfo("Uruguay", R.drawable.ic_flags_uy));
            put("py", new RegionInfo("Paraguay", R.drawable.ic_flags_py));
            put("sv", new RegionInfo("El Salvador", R.drawable.ic_flags_sv));
            put("cl", new RegionInfo("Chile", R.drawable.ic_flags_cl));
            put("bo", new RegionInfo("Bolivia", R.drawable.ic_flags_bo));
            put("ve", new RegionInfo("Venezuela", R.drawable.ic_flags_ve));
            put("nz", new RegionInfo("New Zealand", R.drawable.ic_flags_nz));
            put("wls", new RegionInfo("Wales", R.drawable.ic_flags_wls));
            put("sct", new RegionInfo("Scotland", R.drawable.ic_flags_sct));
        }
    };
}
