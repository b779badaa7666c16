/*
 * Reusable message dialog with an icon, title and text whose buttons report back to the hosting
 * activity. InfoDialogBuilder collects the settings, and build() hands them to a new dialog.
 * onAttach picks up whichever of the two listener interfaces the host implements, and onCreateView
 * fills the layout and wires the buttons according to mode. With mode 0 one button sends the
 * builder's tag to DialogCallback. Any other mode shows three buttons, each calling two
 * NetworkDialogListener methods, so one set of buttons serves both the network and the rating use.
 */
package ge.georgiandev.vpn.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ge.georgiandev.vpn.R;

/**
 * A message with an icon. Mode 0 has one button that reports the dialog's tag to the host's
 * DialogCallback. Mode 1 has three buttons (primary, secondary, neutral) that reach the host's
 * NetworkDialogListener: Wi-Fi / Mobile / Retry in the network dialog, Ok / No / Remember Later
 * in the rating dialog.
 */
public class InfoDialog extends DialogFragment {

    /**
     * Set only by InfoDialogBuilder.build(), and read when the view is created, so a dialog made
     * with new InfoDialog() alone has no options.
     */
    private InfoDialogBuilder options;
    /**
     * Each listener stays null unless the host activity implements that interface.
     */
    private NetworkDialogListener networkListener;
    private DialogCallback callback;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof NetworkDialogListener) {
            networkListener = (NetworkDialogListener) ctx;
        }
        // Checked separately from the network listener, so a host that implements both interfaces
        // fills both fields.
        if (ctx instanceof DialogCallback) {
            callback = (DialogCallback) ctx;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_dialog, container, false);
        ((ImageView) view.findViewById(R.id.info_icon)).setImageResource(options.iconRes);
        ((TextView) view.findViewById(R.id.info_title)).setText(options.title);
        ((TextView) view.findViewById(R.id.info_message)).setText(options.message);
        Button primary = view.findViewById(R.id.info_primary);
        Button secondary = view.findViewById(R.id.info_secondary);
        Button neutral = view.findViewById(R.id.info_neutral);
        // Only 0 selects the single-button layout. Any other value, not just 1, takes the
        // three-button branch.
        if (options.mode == 0) {
            primary.setText(options.actionText);
            primary.setOnClickListener(v -> callback.onDialogButton(options.tag));
            // GONE rather than INVISIBLE, so the unused buttons take no space in the layout.
            secondary.setVisibility(View.GONE);
            neutral.setVisibility(View.GONE);
        } else {
            primary.setText(options.primaryText);
            secondary.setText(options.secondaryText);
            neutral.setText(options.neutralText);
            // Each button calls one network method and one rating method. Because every listener
            // method defaults to doing nothing, a host overrides only the methods of its own
            // dialog, and the other call has no effect.
            primary.setOnClickListener(v -> {
                networkListener.openWifiSettings();
                networkListener.onRatingRated();
            });
            secondary.setOnClickListener(v -> {
                networkListener.openMobileSettings();
                networkListener.onRatingDismissed();
            });
            neutral.setOnClickListener(v -> {
                networkListener.onRetryClicked();
                networkListener.onRatingRemindLater();
            });
        }
        return view;
    }

    public interface DialogCallback {
        void onDialogButton(String tag);
    }

    /**
     * Default empty bodies let a host implement just the callbacks it needs.
     */
    public interface NetworkDialogListener {
        default void openWifiSettings() {
        }

        default void openMobileSettings() {
        }

        default void onRetryClicked() {
        }

        default void onRatingRated() {
        }

        default void onRatingDismissed() {
        }

        default void onRatingRemindLater() {
        }
    }

    /**
     * Collects the dialog's texts. Where the two callers use two names for one thing, both set the
     * same field.
     */
    public static class InfoDialogBuilder {
        /**
         * Dialogs can be dismissed by Back or an outside touch unless setCancelable(false) is
         * called before build().
         */
        private boolean cancelable = true;
        private String tag;
        private String title;
        private String message;
        private int iconRes;
        /**
         * Left at 0 when neither setMode nor setType is called, which gives the single-button
         * layout.
         */
        private int mode;
        private String actionText;
        private String primaryText;
        private String secondaryText;
        private String neutralText;

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Same field as setMessage, so whichever of the two is called last wins.
         */
        public void setDescription(String description) {
            this.message = description;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public void setIcon(int icon) {
            this.iconRes = icon;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setType(int type) {
            this.mode = type;
        }

        public void setActionText(String actionText) {
            this.actionText = actionText;
        }

        public void setButtonText(String buttonText) {
            this.actionText = buttonText;
        }

        public void setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
        }

        public void setPositiveText(String positiveText) {
            this.primaryText = positiveText;
        }

        public void setSecondaryText(String secondaryText) {
            this.secondaryText = secondaryText;
        }

        public void setNegativeText(String negativeText) {
            this.secondaryText = negativeText;
        }

        public void setNeutralText(String neutralText) {
            this.neutralText = neutralText;
        }

        /**
         * The dialog keeps a reference to this builder, not a copy, and reads its fields in
         * onCreateView. Setter calls made after build() but before the view is created therefore
         * still show.
         */
        public InfoDialog build() {
            InfoDialog dialog = new InfoDialog();
            dialog.options = this;
            // Applied on the fragment here because the builder's own flag is not read anywhere
            // else.
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
