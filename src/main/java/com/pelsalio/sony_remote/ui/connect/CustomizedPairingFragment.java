/*
 * Collects a pairing PIN for whichever remote the hosting Orchestrator holds and reports the
 * outcome through that remote's Listener. onAttach picks the listener by RemoteType, casting the
 * remote to the matching class, and forces the keyboard open. OK reports the PIN text through
 * onPairingCompleted; Cancel reports onPairingCancelled and navigates back. mPairingCompleted, set
 * by either button, keeps onPause from reporting a cancel after the user has already chosen, so
 * only leaving the screen without pressing a button cancels from onPause.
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
import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.sony_remote.remotecontrol.MqttRemote;
import com.pelsalio.sony_remote.remotecontrol.PanasonicRemote;
import com.pelsalio.sony_remote.remotecontrol.PhilipsRemote;
import com.pelsalio.sony_remote.remotecontrol.SonyRemote;
import com.pelsalio.sony_remote.remotecontrol.VizioRemote;

public class CustomizedPairingFragment extends Fragment {
    private final static boolean DEBUG = false;
    public final static String TAG = "ATVRemote.Pairing";

    private View mPairingView;
    private EditText mPin;
    private Button mCancel;
    private Button mOk;

    /**
     * Set by both buttons and never cleared; it gates the cancel report in onPause.
     */
    private boolean mPairingCompleted;
    /**
     * Supplied by the remote control through getPairingListener; every outcome of this screen is
     * reported through it.
     */
    private Listener mListener;
    private Orchestrator orchestrator;

    public CustomizedPairingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.orchestrator = (Orchestrator) context;
        // The type chooses the cast: for example SONY casts to SonyRemote and HISENSE to
        // MqttRemote. Any type not listed, including null, falls through to
        // AndroidBasedSmartRemote.
        RemoteType remoteType = orchestrator.getRemoteType();
        try{

            if(RemoteType.PHILIPS.equals(remoteType))
                this.mListener = ((PhilipsRemote) this.orchestrator.getRemoteControl()).getPairingListener();
            else if(RemoteType.SONY.equals(remoteType))
                this.mListener = ((SonyRemote) this.orchestrator.getRemoteControl()).getPairingListener();
            else if(RemoteType.VIZIO.equals(remoteType))
                this.mListener = ((VizioRemote) this.orchestrator.getRemoteControl()).getPairingListener();
            else if(RemoteType.PANASONIC.equals(remoteType))
                this.mListener = ((PanasonicRemote) this.orchestrator.getRemoteControl()).getPairingListener();
            else if(RemoteType.HISENSE.equals(remoteType))
                this.mListener = ((MqttRemote) this.orchestrator.getRemoteControl()).getPairingListener();
            else
                this.mListener = ((AndroidBasedSmartRemote) this.orchestrator.getRemoteControl()).getPairingListener();

        }catch (ClassCastException exception){
            // If the held remote is not the class its type implies, the listener is read through
            // the general remote-control type instead, so a mismatched type still yields a
            // listener.
            this.mListener = this.orchestrator.getRemoteControl().getPairingListener();
        }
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
                // mListener is set in onAttach, which runs before the view exists. Set first so
                // that the onPause that follows does not report the cancel again.
                mPairingCompleted = true;
                mListener.onPairingCancelled();
                FragmentActivity activity = getActivity();
                if(activity != null)
                    activity.onBackPressed();
            }
        });

        mOk = mPairingView.findViewById(R.id.pairing_ok);
        mOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mPairingCompleted = true;
                hideKeyboard();
                // The raw field text is sent, including surrounding spaces or an empty string. The
                // button stays enabled, so each later press reports again.
                mListener.onPairingCompleted(mPin.getText().toString());
            }
        });

        return mPairingView;
    }

    public void onResume() {
        super.onResume();
        // Clears the field each time the fragment resumes, so a PIN typed before a pause is not
        // carried over.
        mPin.setText("");
    }

    public void onPause() {
        super.onPause();
        // Only a pause before either button was pressed counts as a cancellation, e.g. pressing
        // Home in the middle of typing.
        if (!mPairingCompleted) {
            mListener.onPairingCancelled();
        }
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    private void showKeyboard() {
        // Called from onAttach, before the view exists; SHOW_FORCED keeps the keyboard open until
        // it is closed explicitly.
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Callback pair that the remote supplies; onPairingCompleted receives the PIN as typed, with
     * no trimming.
     */
    public interface Listener {
        void onPairingCompleted(String pin);
        void onPairingCancelled();
    }
}
