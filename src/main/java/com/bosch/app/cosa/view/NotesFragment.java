/*
 * Shows the notes of one order in a list and lets the driver append a new note. A new note is
 * added to the order model, handed to the session's OrderService, and then the list is rebuilt.
 * The order must be supplied with setOrder; without it the title falls back to the plain notes
 * text and the list stays empty. onViewCreated binds the views and wires the send button.
 * populateNotes rebuilds the adapter from the order's note list when the view is created and after
 * each sent note.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.NotizModel;

import de.adac.porta.II.R;

import app.adapter.NoteListAdapter;

import app.forms.OrderService;

import app.login.KeyboardUtils;

import app.session.AppSession;

public class NotesFragment extends Fragment implements TabPage
{
    private Button                                    sendButton                            = null;
    private EditText                                  messageEditText                       = null;
    private ListView                                  messagesListView                      = null;
    private NotesListener                             listener                              = null;
    /**
     * Order whose notes are shown and extended; it is null until setOrder runs, and it must be set
     * before onViewCreated for the list to be filled.
     */
    private AbstractOrderModel                        order                                 = null;

    public NotesFragment()
    {
    }

    /**
     * Gibt die dem Fragment zugeordnete ID zurück
     * @return int ID des Tabs
     */
    @Override
    public int getTabId()
    {
        return 100;
    }

    /**
     * Gibt den Titel für diesen ViewPager Tab zurück,
     * wobei die aktuelle Auftragsnummer angehängt wird.
     */
    @Override
    public String getTitle(Context context)
    {
        String newTitle = null;
        if(this.order == null)
        {
            newTitle = context.getString(R.string.notes);
        }
        else
        {
            // For an order with number 815, the title is the notes text, then " - ", then the
            // order text, a space and 815.
            newTitle = context.getString(R.string.notes) + " - " + context.getString(R.string.order) + " " + order.getAuftragsnummer();
        }
        return newTitle;
    }

    /**
     * Wird aufgerufen, wenn das Fragment mit einer Activity assoziiert wird.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The interface declares no methods, so this check only enforces that the host activity
        // declares it; otherwise attaching throws.
        if (context instanceof NotesFragment.NotesListener)
        {
            listener = (NotesFragment.NotesListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Löst die Verbindung zum Listener.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Erzeugt die View des Fragments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_messages_view, container, false);
        return view;
    }

    /**
     * Bindet die View-Elemente und deren Listener und befüllt die Notizliste
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        messagesListView = (ListView) view.findViewById(R.id.messagesListView);
        // Gradient with transparent ends (colour 0) and the accent colour in the middle, so each
        // 3-pixel divider fades out towards both sides.
        GradientDrawable dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] {0, this.getResources().getColor(R.color.iosAccent),0});
        messagesListView.setDivider(dividerDrawable);
        messagesListView.setDividerHeight(3);
        sendButton = (Button)view.findViewById(R.id.messageSendButton);
        messageEditText = (EditText)view.findViewById(R.id.messageContentEditText);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String note = messageEditText.getText().toString();
                // Blank or whitespace-only input is ignored, and the text field is left unchanged.
                if(note.trim().length() == 0)
                {
                    return;
                }
                OrderService dbService = AppSession.getInstance().getOrderService();
                // Without an OrderService nothing happens: the note is neither stored in the order
                // nor cleared from the input field.
                if(dbService != null)
                {
                    // The note is first added to the in-memory order and the same NotizModel is
                    // then passed to the service, so the list rebuilt below already contains it.
                    NotizModel newNote = order.addNotiz(note);
                    dbService.addNote(order, newNote);
                    messageEditText.setText("");
                    populateNotes(getContext());
                    KeyboardUtils.hideKeyboard();
                }
            }
        });
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                /**
                 * Dummy. Tastatur schließen...
                 */
                KeyboardUtils.hideKeyboard();
            }
        });
        populateNotes(this.getContext());
    }

    /**
     * Lädt die Liste der Notizen,
     * Danach wird die ListView invalidiert und erneut gerendert.
     *
     * @param context
     */
    private void populateNotes(Context context)
    {
        // Returns before touching the adapter, so an order without notes leaves the list as it
        // was, which is initially empty.
        if( order == null || order.getNotizen().size() < 1 ||
            context == null || messagesListView == null)
        {
            return;
        }

        // Each call builds a new adapter over the order's note list instead of updating the
        // existing one.
        NoteListAdapter noteListAdapter = new NoteListAdapter(this.getContext(), R.layout.sd_cl_notiz_row_item, order.getNotizen());
        messagesListView.setAdapter(noteListAdapter);
        messagesListView.invalidate();
    }

    /**
     * Setzt den zugehörigen Auftrag
     *
     * @param order
     */
    public void setOrder(AbstractOrderModel order)
    {
        this.order = order;
    }


    /**
     * Schnittstelle, die die zugeordnete Activity implementieren muss.
     */
    public interface NotesListener
    {
    }
}
