/*
 * Builds a plain vertical layout of text rows and one button, then keeps it in step with the
 * update controller. While started, it listens for controller changes, and update redraws every
 * row and the button from the controller's current state.
 */
package org.telegram.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.TgrUpdateController;

/**
 * The mod updates screen: the controller's state, and one button for the next step.
 */
public class TgrUpdatesFragment extends Fragment {
    private TextView status;
    private TextView installed;
    private TextView offered;
    private TextView changelog;
    private TextView progress;
    private TextView error;
    private Button action;
    /**
     * One runnable is kept in a field so that removeListener receives the same object addListener
     * got.
     */
    private final Runnable listener = this::update;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setText(R.string.TgrUpdatesTitle);
        layout.addView(title);
        layout.addView(status = new TextView(getActivity()));
        layout.addView(installed = new TextView(getActivity()));
        layout.addView(offered = new TextView(getActivity()));
        layout.addView(changelog = new TextView(getActivity()));
        layout.addView(progress = new TextView(getActivity()));
        layout.addView(error = new TextView(getActivity()));
        layout.addView(action = new Button(getActivity()));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        TgrUpdateController.getInstance().addListener(listener);
        // Draws once right away, so the screen is filled before any change arrives.
        update();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops the controller from calling update while the screen is not
        // started.
        TgrUpdateController.getInstance().removeListener(listener);
    }

    private void update() {
        TgrUpdateController controller = TgrUpdateController.getInstance();
        TgrUpdateController.Info info = controller.getAvailable();
        // The ready text takes precedence over the controller's own status.
        status.setText(controller.isReady() ? R.string.TgrUpdateReady : controller.getStatus());
        installed.setText(LocaleController.formatString(R.string.TgrUpdateInstalled, controller.installedVersionName()));
        offered.setText(info == null ? "" : LocaleController.formatString(R.string.TgrUpdateOffered, info.versionName));
        changelog.setText(info == null ? "" : info.changelog);
        // Progress shows only while downloading or when ready; otherwise the row is blank.
        progress.setText(controller.isDownloading() || controller.isReady()
            ? LocaleController.formatString(R.string.TgrUpdateProgress, controller.getProgress()) : "");
        // A download error of 0 means no error; any other value is used as a string resource id.
        error.setText(controller.getDownloadError() == 0 ? "" : LocaleController.getString(controller.getDownloadError()));
        // The button is disabled while a check or a verification runs, whatever its label.
        action.setEnabled(!controller.isChecking() && !controller.isVerifying());
        // The order of these branches decides the button: no offered release gives Check, a ready
        // one gives Install, a running download gives Cancel, and anything else gives Download.
        // For example, an offer that is neither downloading nor ready gets Download.
        if (info == null) {
            action.setText(R.string.TgrUpdateCheck);
            // Passes true where the periodic job passes false, and no callback.
            action.setOnClickListener(v -> controller.check(true, null));
        } else if (controller.isReady()) {
            action.setText(R.string.TgrUpdateInstall);
            action.setOnClickListener(v -> controller.install(getActivity()));
        } else if (controller.isDownloading()) {
            action.setText(R.string.TgrUpdateCancel);
            action.setOnClickListener(v -> controller.cancelDownload());
        } else {
            action.setText(R.string.TgrUpdateDownload);
            action.setOnClickListener(v -> controller.download());
        }
    }
}
