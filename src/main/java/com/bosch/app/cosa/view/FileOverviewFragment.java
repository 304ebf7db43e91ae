package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.adapter.ActionListAdapter;
import app.adapter.ActionRowItem;

import app.forms.AttachmentHolder;
import app.forms.AttachmentManager;
import app.forms.ItemsCallback;

import app.session.AppSession;

import app.util.ViewUtils;

/**
 * Fragment, das die angefügten Dateien anzeigt
 *
 */
public class FileOverviewFragment extends VisibilityFragment implements TabPage, ItemsCallback
{
    private     String              title                     = "";
    private     AttachmentHolder    attachmentProvider        = null;
    private     ListView            fileList                  = null;

    /**
     * Befüllt die Liste mit den übergebenen Dateinamen und passenden Icons
     * @param context
     * @param items Mögliche Dateiliste
     */
    private synchronized void populateFileList(Context context, List items)
    {
        List<ActionRowItem> filelistRows = new ArrayList<ActionRowItem>();

        AttachmentManager preferences = AppSession.getInstance().getAttachmentManager();
        Iterator<String> fileNamesIterator = items.iterator();
        while(fileNamesIterator.hasNext())
        {
            String fileName = fileNamesIterator.next();
            if(fileName == null || fileName.equals(""))
            {
                continue;
            }
            String iconName = this.getString(R.string.fa_file_o);
            AttachmentManager.FileType thumbnailType = preferences.getFileType(fileName);
            // File types other than IMG and PDF keep the generic file icon.
            switch(thumbnailType)
            {
                case IMG:
                    iconName = this.getString(R.string.fa_file_image_o);
                    break;
                case PDF:
                    iconName = this.getString(R.string.fa_file_pdf_o);
                    break;
            }
            ActionRowItem fileItem = new ActionRowItem(iconName, fileName, fileName);
            filelistRows.add(fileItem);
        }
        boolean hasErrorItem = false;
        // With no usable names, a single placeholder row is shown, and no click listener is
        // attached for it.
        if(filelistRows.size() < 1)
        {
            String text = getContext().getString(R.string.no_files_found);
            ActionRowItem errorItem = new ActionRowItem("", text, "");
            filelistRows.add(errorItem);
            hasErrorItem = true;
        }
        ActionListAdapter adapter = new ActionListAdapter(context, R.layout.sd_cl_driver_listview_item_row, filelistRows);
        fileList.setAdapter(adapter);
        if(!hasErrorItem)
        {
           fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
           {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Rows skip blank names, so the file is looked up by its index in items.
                    attachmentProvider.showFile(items.indexOf(filelistRows.get(position).getPayload()));
                }
           });
        }
        else
        {
           fileList.setOnItemClickListener(null);
        }
        fileList.invalidate();
    }

    public static FileOverviewFragment newInstance(AttachmentHolder provider)
    {
        FileOverviewFragment fragment = new FileOverviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The provider is held in a field and is not stored in the arguments bundle.
        fragment.setAttachmentProvider(provider);
        return fragment;
    }

    public FileOverviewFragment()
    {
    }

    /**
     * Gibt den Titel des Fragments zurück
     * @return String Titel des Tabs
     */
    @Override
    public String getTitle(Context context)
    {
        // A null or empty title falls back to the data string.
        if(title !=null && !title.equals(""))
        {
            return title;
        }
        return context.getString(R.string.data);
    }

    /**
     * Erstellt die Ansicht dieses Tabs
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_file_overview, container, false);
        // The layout root must be a ListView, otherwise this cast throws.
        fileList = (ListView) view;
        List attachmentList;
        // Without a provider the list shows only the placeholder row.
        if(attachmentProvider!=null)
        {
            attachmentList = attachmentProvider.getAttachmentFileList();
        }
        else
        {
            attachmentList = new ArrayList();
        }
        if(attachmentProvider!=null)
        {
            // Registers this fragment for onItemsLoaded. The registration is removed again in onDetach.
            attachmentProvider.setAttachmentChangedListener(this);
        }
        populateFileList(getContext(), attachmentList);
        return fileList;
    }

    /**
     * Wird aufgerufen, wenn Items geladen bzw. geändert wurden,
     * aktualisiert die Liste im UI-Thread
     */
    @Override
    public void onItemsLoaded(List items)
    {
        ViewUtils.runOnUiThread  (
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Posted to the UI thread because the adapter of the list view is replaced.
                    updateFileList(FileOverviewFragment.this, getContext(), items);
                }
            }
        );
    }

    /**
     * Aktualisiert nach geladenen Attachments die im View angezeigte Liste
     * @param receiver Zu aktualisierende View
     * @param context Aktueller Aktivitäten-Kontext
     * @param items Anzuzeigende Dateinamen
     */
    static void updateFileList(FileOverviewFragment receiver, Context context, List items)
    {
        receiver.populateFileList(context, items);
    }

    /**
     * Entfernt den Listener beim Attachment-Provider
     */
    @Override
    public void onDetach()
    {
        if(this.attachmentProvider!=null)
        {
            // The listener is detached before the superclass call, so no later change reaches this
            // fragment.
            this.attachmentProvider.setAttachmentChangedListener(null);
        }
        super.onDetach();
    }

    /**
     * Gibt die ID dieses Tabs zurück
     * @return ID des Tabs
     */
    @Override
    public int getTabId()
    {
        return 0;
    }

    /**
     * Setzt die Quelle der anzuzeigenden Dateien
     * @param provider Datei-Quelle
     */
    public void setAttachmentProvider(AttachmentHolder provider)
    {
        attachmentProvider = provider;
    }

    /**
     * Setzt den Titel des Tabs
     */
    public void setTitle(String title)
    {
        this.title = title;
    }
}
