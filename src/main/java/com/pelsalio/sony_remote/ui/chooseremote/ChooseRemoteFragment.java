package com.pelsalio.sony_remote.ui.chooseremote;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.model.RemoteMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's remotes; picking one makes it the current remote and opens the remote screen.
 */
public class ChooseRemoteFragment extends Fragment {

    private Orchestrator orchestrator;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_remote, container, false);
        final List<RemoteMetadata> remotes = orchestrator.getAppRemotes();
        List<String> names = new ArrayList<>();
        for (RemoteMetadata remote : remotes) names.add(remote.getName());
        ListView list = root.findViewById(R.id.remotes_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> chooseRemote(remotes.get(position)));
        return root;
    }

    private void chooseRemote(RemoteMetadata remote) {
        // Navigation first: without a remote control the destination listener sets the first
        // remote's type, and the choice made here must come after it.
        orchestrator.getNavigation().navigate(R.id.nav_remote);
        orchestrator.setRemoteType(remote.isSmartRemote() ? remote.getSmartDeviceType() : "ir");
        orchestrator.setRemoteImageFileName(remote.getImage());
        orchestrator.setRemoteRawFilePath(remote.getRawFile());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.orchestrator = (Orchestrator) context;
    }
}
