/*
 * Builds a contact form whose name, email and message are checked and then handed to the user's
 * email app. onAttach stores the host as Orchestrator, and onCreateView uses it to initialise the
 * WatchVideoService before wiring the send button. On a click the fields are checked in the order
 * name, email, message, and the first failure marks that field and stops. On success the
 * watch-video dialog is shown and a mail chooser is started.
 */
package com.pelsalio.sony_remote.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.service.ads.WatchVideoService;

import java.util.regex.Pattern;

public class ContactFragment extends Fragment {

    private Orchestrator orchestrator;
    /**
     * Taken from the orchestrator in onCreateView and used again on each successful send.
     */
    private WatchVideoService watchVideoService;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        final EditText usersName = root.findViewById(R.id.your_name);
        final EditText usersEmail = root.findViewById(R.id.your_email);
        final EditText usersMessage = root.findViewById(R.id.your_message);
        // orchestrator is set in onAttach, which runs before onCreateView, so it is available
        // here.
        this.watchVideoService = orchestrator.getWatchVideoService();
        watchVideoService.init(getActivity(), orchestrator.getAdService(), orchestrator.isAdsFree());

        Button postMessage = root.findViewById(R.id.post_message);
        postMessage.setOnClickListener(v-> emailClickListener(usersName, usersEmail, usersMessage));

        return root;
    }

    private void emailClickListener(EditText usersName, EditText usersEmail, EditText usersMessage) {
        String name = usersName.getText().toString();
        String email = usersEmail.getText().toString();
        String message = usersMessage.getText().toString();

        // Validate the name
        if (TextUtils.isEmpty(name)) {
            usersName.setError(getString(R.string.missing_field_err));
            usersName.requestFocus();
            return;
        }

        // Validate email field
        if (!isValidEmail(email)) {
            usersEmail.setError(getString(R.string.invalid_email));
            // Unlike the other two checks, this one does not move focus to the field.
            return;
        }

        // Validate the message
        if (TextUtils.isEmpty(message)) {
            usersMessage.setError(getString(R.string.missing_field_err));
            usersMessage.requestFocus();
            return;
        }

        // All user data is validated and ready for email
        watchVideoService.showWatchVideoDialog();
        String subject = getString(R.string.app_name) + " - " + getString(R.string.app_email_subject);
        String body = "Name: " + name + "\nEmail: " + email + "\nMessage: \n" + message;
        String callSomeoneMsg = "Send email...";
        // The ACTION_SENDTO selector with a mailto: URI limits the chooser to email apps, while
        // the ACTION_SEND intent carries the recipient, subject and body extras.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setSelector(selectorIntent);
        startActivity(Intent.createChooser(emailIntent, callSomeoneMsg));
    }

    private boolean isValidEmail(String email) {
        String emailRegex =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern emailPattern = Pattern.compile(emailRegex);
        return emailPattern.matcher(email).matches();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.orchestrator = (Orchestrator) context;
        } catch (final ClassCastException e) {
            // Rethrows with a message naming the host, so a wrong host fails at attach time
            // instead of on first use.
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
