/*
 * Shows a PIN entry screen that drives pairing on the ConnectSDKRemote held by the hosting
 * Orchestrator activity. onAttach takes the remote from the host and forces the soft keyboard
 * open. OK disables the inputs and sends the trimmed PIN to pair, while Cancel calls cancelPairing
 * and goes back. mPairingCompleted is the shared flag: once OK has been pressed, onPause no longer
 * cancels, so leaving the screen any other way cancels the pending pairing.
 */
package com.pelsalio.sony_remote.ui.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.remotecontrol.ConnectSDKRemote;

public class ConnectSDKBasedPairingFragment extends Fragment {
    private final static boolean DEBUG = false;
    public final static String TAG = "SDKRemote.Pairing";

    private View mPairingView;
    private EditText mPin;
    private Button mCancel;
    private Button mOk;

    /**
     * Set only by the OK button and never cleared here, so after one OK press onPause stops
     * cancelling for the rest of this fragment's life.
     */
    private boolean mPairingCompleted;
    private Orchestrator orchestrator;
    private ConnectSDKRemote remoteControl;

    public ConnectSDKBasedPairingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator, or this throws ClassCastException. The
        // remote is cast to ConnectSDKRemote without a check, so this fragment fits only when the
        // orchestrator holds that remote type.
        this.orchestrator = (Orchestrator) context;
        this.remoteControl = (ConnectSDKRemote) orchestrator.getRemoteControl();
        // Runs in onAttach, before any view exists, and reaches the input service through
        // getActivity().
        showKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPairingView = inflater.inflate(R.layout.fragment_pairing, container, false);

        mPin = mPairingView.findViewById(R.id.pairing_pin);

        mCancel = mPairingView.findViewById(R.id.pairing_cancel);
        mCancel.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                hideKeyboard();
                // mPairingCompleted stays false on this path, so the onPause that follows back
                // navigation also reaches cancelPairing.
                if(remoteControl != null){
                    remoteControl.cancelPairing();
                }
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        mOk = mPairingView.findViewById(R.id.pairing_ok);
        mOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mPairingCompleted = true;
                hideKeyboard();
                // Both inputs are disabled so the PIN cannot be edited or submitted again; nothing
                // in this class enables them again.
                mOk.setEnabled(false);
                mPin.setEnabled(false);
                // Surrounding whitespace is dropped, e.g. " 1234 " is sent as "1234"; an empty
                // field is still sent, as an empty string.
                String pin = mPin.getText().toString().trim();
                remoteControl.pair(pin);
            }
        });

        return mPairingView;
    }

    public void onResume() {
        super.onResume();
        // Clears any leftover PIN each time the screen returns to the foreground.
        mPin.setText("");
    }

    public void onPause() {
        super.onPause();
        // Leaving the screen by any route other than OK, such as back or Home, cancels the pending
        // pairing.
        if (!mPairingCompleted) {
            if (remoteControl != null){
                remoteControl.cancelPairing();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so this hides it only when it is
        // showing.
        keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    private void showKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
