package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.MessageModel;

import app.adapter.MessageListAdapter;

import app.forms.MessageStore;

import app.login.KeyboardUtils;

import app.model.SecurityHeader;

import app.session.AppSession;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
* Fragment which displays a list of received and sent messages.
*/
public class MessagesFragment extends androidx.fragment.app.Fragment implements TabPage, Observer, View.OnClickListener {

	private ListView messagesList = null;                    // The list view reference to show all messages
	private MessageListAdapter messageAdapter;               // An adapter for the message list view
	private EditText messageInput = null;                    // The edit text field which contains the message to send
	private Button sendButton = null;                        // The button to send the message
	private MessagesListener listener;

	/**
	* Constructor.
	*/
	public MessagesFragment() {
	}

	/**
	* Loads all sent and received messages. Can be called within a UI thread.
	*
	* @param context
	*/
	private void loadMessages(final Context context)
	{
		// Nothing loads unless isServiceReady() is true, a context is given and the view
		// exists.
		if ((AppSession.getInstance().isServiceReady()) && (context != null) && (messagesList != null)) {
			// Show messages
			MessageStore messages = AppSession.getInstance().getMessageStore();
			if (messages != null) {
				showMessages(messages.getMessages());
				// Mark all received messages as read
				messages.markIncomingAsRead();
				// Save the message IDs we have received
				SecurityHeader header = AppSession.getInstance().getSecurityHeader();
				if (header != null) {
					// Read IDs go to the default shared preferences for the current tenant and
					// user; without a header they are not saved.
					messages.saveReadIds(
							PreferenceManager.getDefaultSharedPreferences(getContext()),
							header.getTenant(),
							header.getUser());
				}
			}
		}
	}

	/**
	* Shows the specific list of messages
	*
	* @param messages
	*/
	private void showMessages(List messages)
	{
		// Create list adapter
		messageAdapter = new MessageListAdapter(getContext(), R.layout.sd_cl_message_listview_item_row, R.layout.sd_cl_message_listview_item_row_received, R.layout.sd_cl_message_listview_seperator, messages);
		// Set the adapter
		if (messagesList != null) {
			messagesList.setAdapter(messageAdapter);
			messagesList.invalidate();
			messagesList.setSelection(
					messageAdapter.getCount());  // Scroll to the last entry
		}
	}

	/**
	* Sends a single message and refreshes the messages list.
	*/
	private void sendMessage()
	{
		// Disable send button
		sendButton.setEnabled(false);

		// Get the current text entered
		String message = messageInput.getText().toString();
		// Whitespace-only input is ignored and left in the field; the button is re-enabled either
		// way.
		if (message.trim().length() > 0) {
			// Create the message from the entered text
			MessageModel msg = new MessageModel();
			msg.setSource(getString(R.string.lkw));
			msg.setToVehicle(false);
			msg.setContents(message);
			msg.setTimestamp(System.currentTimeMillis());

			// Make sure the message adapter exists
			if (messageAdapter == null) {
				// An empty adapter is created if none exists yet, so the scroll below has a count
				// to use.
				showMessages(new ArrayList<MessageModel>());
			}

			// Refresh the list / scroll to bottom
			messagesList.setSelection(messageAdapter.getCount());
			messagesList.invalidate();
			// The message reports back to this fragment, so each status change reloads the list
			// through update().
			msg.setCurrentStatus(MessageModel.STATUS.TO_SEND);
			msg.addObserver(this);

			// Get the current message store
			MessageStore messages = AppSession.getInstance().getMessageStore();

			// Send the message and save the new state
			if ((AppSession.getInstance().isServiceReady()) && (messages != null)) {
				// Reset the current entered text
				messageInput.setText("");

				// Send the message
				messages.sendMessage(msg);

				// Save the message IDs we have received
				SecurityHeader header = AppSession.getInstance().getSecurityHeader();
				if (header != null) {
					messages.saveReadIds(
							PreferenceManager.getDefaultSharedPreferences(getContext()),
							header.getTenant(),
							header.getUser());
				}
			}
		}

		// Re-enable the send button
		sendButton.setEnabled(true);
	}

	// *************************************************************************************************
	// Fragment events
	// *************************************************************************************************

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof MessagesListener) {
			listener = (MessagesListener)context;
		} else {
			// Attaching to a context that does not implement MessagesListener throws.
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public String getTitle(Context context)
	{
		return context.getString(R.string.messages);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_messages_view, container, false);

		// Find visual components
		messagesList = (ListView)view.findViewById(R.id.messagesListView);
		sendButton = (Button)view.findViewById(R.id.messageSendButton);
		messageInput = (EditText)view.findViewById(R.id.messageContentEditText);

		// Setup buttons
		sendButton.setOnClickListener(this);

		// Attach observer to be notified, when a new message was received
		Observable manager = AppSession.getInstance().getMessageStore();
		if (manager != null) {
			// Observing the store makes new messages trigger update(); without a store no such
			// updates arrive.
			manager.addObserver(this);
		}

		// Load messages
		loadMessages(view.getContext());

		// Scroll to the newest message when the input is clicked
		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scroll runs 200 ms after the click and is skipped while no adapter exists.
				messagesList.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (messageAdapter != null) {
							messagesList.smoothScrollToPosition(messageAdapter.getCount());
						}
					}
				}, 200);
			}
		});

		messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				KeyboardUtils.hide();
			}
		});

		if (AppSession.getInstance().getParameters() != null) {
			new PhoneCallHelper(getContext(), AppSession.getInstance().getParameters().getTelefonModels(), null);
		} else {
			MainActivity ui = MainActivity.getInstance();
			if (ui != null) {
				ui.showBackgroundRestrictedDialog();
			}
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		Observable manager = AppSession.getInstance().getMessageStore();
		if (manager != null) {
			manager.deleteObserver(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.messageSendButton:
				sendMessage();
				// The keyboard is hidden after every send click, whether or not anything was sent.
				KeyboardUtils.hide();
				break;
		}

	}

	// *************************************************************************************************
	// TabPage interface implementation
	// *************************************************************************************************

	public static interface MessagesListener {
	}

	@Override
	public int getTabId()
	{
		// Tab identifier; OrderListFragment returns 7 and PauseFragment 8.
		return 4;
	}

	// *************************************************************************************************
	// Observable interface implementation
	// *************************************************************************************************

	@Override
	public void update(Observable observable, Object data)
	{
		// Update the view
		Activity ui = MainActivity.getInstance();
		if (ui != null) {
			// Notifications from the store and from sent messages may come off the UI thread, so
			// the reload is posted to it.
			ui.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadMessages(getContext());
				}
			});
		}
	}

}
