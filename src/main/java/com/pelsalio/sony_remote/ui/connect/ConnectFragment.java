/*
 * Connects the current remote type to a TV at a typed address. An optional argument first sets the
 * remote type. The button checks the address, builds a control through createRemoteControl, stores
 * it on the orchestrator and connects it. The outcome is handled on the UI thread: success opens
 * the remote screen and sets the title, and failure shows the failed text and a toast.
 */
package com.pelsalio.sony_remote.ui.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.common.Utils;
import com.pelsalio.sony_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sony_remote.remotecontrol.PhilipsRemote;
import com.pelsalio.sony_remote.remotecontrol.VestelRemote;
import com.pelsalio.sony_remote.remotecontrol.VizioRemote;

/**
 * Takes the TV's address, creates the remote control for the current remote type and connects it.
 * Philips and Vizio TVs go on to PIN pairing on their own; on success the remote screen opens.
 */
public class ConnectFragment extends Fragment {
    /** Argument with the RemoteType value to connect; without it the current type is used. */
    public static final String ARG_REMOTE_TYPE = "remote_type";

    private Orchestrator orchestrator;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_connect, container, false);
        EditText address = root.findViewById(R.id.tv_address);
        TextView status = root.findViewById(R.id.connect_status);
        // Runs each time the view is made, so the argument's type is set before any click reads
        // it.
        if (getArguments() != null && getArguments().getString(ARG_REMOTE_TYPE) != null) {
            orchestrator.setRemoteType(getArguments().getString(ARG_REMOTE_TYPE));
        }
        root.findViewById(R.id.connect_button).setOnClickListener(v -> connect(address, status));
        return root;
    }

    /**
     * Only Philips, Vizio and Vestel get a control; IR, Sony, Panasonic, Hisense and null give
     * null. Each call returns a new instance, and RemoteFragment also calls this just to compare
     * classes.
     */
    public static IRemoteControl createRemoteControl(RemoteType remoteType) {
        if (RemoteType.PHILIPS.equals(remoteType)) return new PhilipsRemote();
        if (RemoteType.VIZIO.equals(remoteType)) return new VizioRemote();
        if (RemoteType.VESTEL.equals(remoteType)) return new VestelRemote();
        return null;
    }

    private void connect(EditText address, TextView status) {
        // An empty or blank address stops here with a field error, before any control is made.
        String ip = address.getText().toString().trim();
        if (Utils.isEmpty(ip)) {
            address.setError(getString(R.string.missing_field_err));
            return;
        }
        // The type is read at click time, so it reflects the argument applied in onCreateView.
        IRemoteControl remoteControl = createRemoteControl(orchestrator.getRemoteType());
        if (remoteControl == null) {
            // With no control for the type, nothing is stored and any previous control stays on
            // the orchestrator.
            status.setText(R.string.connect_failed);
            return;
        }
        final Activity activity = requireActivity();
        remoteControl.init(activity);
        // Stored before connecting, so it replaces the previous control even if this connection
        // then fails.
        orchestrator.setRemoteControl(remoteControl);
        status.setText(R.string.connecting);
        remoteControl.connect(ip, activity, new ICallback() {
            @Override
            public void onSuccess() {
                // The callback is not assumed to arrive on the UI thread, so navigation and view
                // changes are posted to it.
                activity.runOnUiThread(() -> {
                    orchestrator.getNavigation().navigate(R.id.nav_remote);
                    orchestrator.getToolbarTitle().setText(R.string.device_connected);
                });
            }

            @Override
            public void onFailure() {
                activity.runOnUiThread(() -> {
                    status.setText(R.string.connect_failed);
                    Toast.makeText(activity, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.orchestrator = (Orchestrator) context;
    }
}
