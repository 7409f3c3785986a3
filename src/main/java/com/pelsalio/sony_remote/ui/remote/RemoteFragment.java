/*
 * Builds the remote screen: the remote's image from the assets and one button per ButtonKeyCode,
 * each of which vibrates and hands its key to the current control. For a smart remote type it also
 * sets up the title-bar switch. When that type is not connected, it sends the user once to the
 * connect screen with the type as an argument. A connection counts only when the stored control is
 * connected and is of the class createRemoteControl builds for the type.
 */
package com.pelsalio.sony_remote.ui.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.common.ButtonKeyCode;
import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.common.Utils;
import com.pelsalio.sony_remote.model.RemoteButton;
import com.pelsalio.sony_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sony_remote.ui.connect.ConnectFragment;

import java.io.IOException;

/**
 * A button for each key, sent to the current remote control. A smart TV that is not connected
 * sends the user to the connect screen once; the title-bar switch connects and disconnects.
 */
public class RemoteFragment extends Fragment {

    private Orchestrator orchestrator;
    /**
     * Kept for the life of this fragment instance, so a later view from the same instance does not
     * redirect again.
     */
    private boolean sentToConnect = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_remote, container, false);
        showRemoteImage(root.findViewById(R.id.remote_image));
        GridLayout buttons = root.findViewById(R.id.remote_buttons);
        // Buttons follow the enum's declaration order and are labelled with the constant names.
        for (ButtonKeyCode key : ButtonKeyCode.values()) {
            Button button = new Button(getContext());
            button.setText(key.getValue());
            button.setOnClickListener(v -> pressButton(new RemoteButton(key.getValue())));
            buttons.addView(button);
        }
        RemoteType remoteType = orchestrator.getRemoteType();
        // IR and a null type get neither the switch nor the redirect.
        if (remoteType != null && !RemoteType.IR.equals(remoteType)) {
            configConnectSwitch(remoteType);
            if (!isConnectedTo(remoteType) && !sentToConnect) {
                sentToConnect = true;
                // Posted so that navigation runs after onCreateView has returned, not while the
                // view is still being built.
                root.post(() -> openConnect(remoteType));
            }
        }
        return root;
    }

    private boolean isConnectedTo(RemoteType remoteType) {
        IRemoteControl control = orchestrator.getRemoteControl();
        // A throwaway instance used only for its class; for types createRemoteControl does not
        // build it is null, so such a type never counts as connected.
        IRemoteControl expected = ConnectFragment.createRemoteControl(remoteType);
        return control != null && control.isConnected() && expected != null && expected.getClass() == control.getClass();
    }

    private void openConnect(RemoteType remoteType) {
        Bundle args = new Bundle();
        args.putString(ConnectFragment.ARG_REMOTE_TYPE, remoteType.getValue());
        orchestrator.getNavigation().navigate(R.id.action_nav_remote_to_nav_connect, args);
    }

    private void configConnectSwitch(RemoteType remoteType) {
        Switch connectSwitch = orchestrator.getActionBarSwitch();
        // Without a switch, the switch is skipped, but the redirect in onCreateView still applies.
        if (connectSwitch == null) return;
        connectSwitch.setVisibility(View.VISIBLE);
        connectSwitch.setChecked(isConnectedTo(remoteType));
        connectSwitch.setOnClickListener(v -> {
            IRemoteControl control = orchestrator.getRemoteControl();
            // isChecked is the state after the click: turning it on opens the connect screen, and
            // turning it off disconnects a connected control.
            if (connectSwitch.isChecked()) openConnect(remoteType);
            else if (control != null && control.isConnected()) {
                control.disconnect();
                // Only a connected control is dropped; the title and toast then show the smart
                // device as off.
                orchestrator.getToolbarTitle().setText(R.string.connect_device_question);
                Toast.makeText(getContext(), R.string.smart_device_state_is_off, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRemoteImage(ImageView image) {
        String imageFile = orchestrator.getRemoteImageFileName();
        // Without an image file name, the layout's own image stays.
        if (imageFile == null) return;
        try {
            // The file name is a path relative to the assets, as given by the chosen remote's data
            // entry.
            image.setImageDrawable(Drawable.createFromStream(requireContext().getAssets().open(imageFile), null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pressButton(RemoteButton button) {
        // Vibrates before sending, even when there is no control or the key cannot be sent.
        Utils.vibrate((Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE),
                requireContext().getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE));
        IRemoteControl control = orchestrator.getRemoteControl();
        // The false result for a missing connection or an unmapped key is ignored here.
        if (control != null) control.tryToTransmitButton(button);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.orchestrator = (Orchestrator) context;
    }
}
