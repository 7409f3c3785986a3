package com.pelsalio.sony_remote.ui.notworking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.R;

/**
 * Help text for when the remote does not reach the TV.
 */
public class NotWorkingFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_not_working, container, false);
    }
}
