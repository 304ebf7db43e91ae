/*
 * Handles phone calls from the toolbar phone button. The constructor gathers the callable numbers
 * and registers this object as the button's listener, and a click opens a chooser dialog. A chosen
 * number is called directly with ACTION_CALL once the CALL_PHONE permission is held. The chosen
 * number is kept in pendingPhone across a permission request, so the PageSelectListener callbacks
 * can finish it later, either by retrying the call or by opening the dialer. Calls to a number
 * flagged as the order number are also logged against the order through the session's
 * OrderService.
 */
package com.bosch.app.cosa.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TelefonModel;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.PhoneListAdapter;

import app.forms.OrderService;

import app.login.DeviceChecker;
import app.login.DialogUtils;
import app.login.PageSelectListener;

import app.session.AppSession;

public class PhoneCallHelper implements View.OnClickListener, PageSelectListener
{
    /**
     * Number waiting to be called. It is set before any permission check so a later permission
     * callback can still reach it, and cleared once a call or dialer launch has started.
     */
    private TelefonModel pendingPhone = null;
    private final Context context;
    /**
     * Either the caller's list as passed in or a new list built by the constructor; the chooser
     * adapter reads from it directly.
     */
    private final List phones;
    private final AbstractOrderModel order;
    private final DeviceChecker permissionManager = DeviceChecker.getInstance();

    public PhoneCallHelper(Context context, List phoneList, AbstractOrderModel order)
    {
        this.context = context;

        // With no list given, the session parameters' numbers come first, followed by the order's
        // numbers. Without parameters only the order's numbers are used, or an empty list if there
        // is no order.
        if(phoneList == null)
        {
            ParameterModel parameterModel = AppSession.getInstance().getParameters();
            if (parameterModel != null)
            {
                this.phones = new ArrayList(parameterModel.getTelefonModels());
                if (order != null)
                {
                    this.phones.addAll(order.getTelefonModels());
                }
            }
            else
            {
                this.phones = order != null ? new ArrayList(order.getTelefonModels()) : new ArrayList();
            }
        }
        else
        {
            this.phones = phoneList;
        }
        this.order = order;
        /**
         * Tel-Button in der Toolbar anzeigen
         */
        MainActivity mainActivity = MainActivity.getInstance();
        mainActivity.setToolbarButtonText(mainActivity.getResources().getString(R.string.fa_phone));
        // The button only gets a listener when there is at least one number, so with an empty list
        // clicks on it do nothing.
        if(this.phones.size() > 0)
        {
            mainActivity.setLeftButtonListener(this);
        }
        else
        {
            mainActivity.setLeftButtonListener(null);
        }
    }

    /**
     * Evaluiert dabei, ob ein Tel-Anruf
     * überhaupt durchgeführt werden kann
     *
     * @param context
     * @return boolean Ist Anruf über Device überhaupt möglich?
     */
    private boolean hasCallCapability(Context context)
    {
        ParameterModel parameterModel = AppSession.getInstance().getParameters();
        // This configuration flag returns true before the context or the permission is checked, so
        // callPhone still runs and may itself request the permission.
        if(parameterModel != null && parameterModel.isDisplayPhoneButtonWithoutPhoneFunctionality())
        {
            /**
             * Telefon-Button ohne Anruf-Funktionalität
             */
            return true;
        }
        if (context == null)
        {
            return false;
        }

        // Holding the permission is not enough: the device must also report telephony support.
        // Without the permission a request is started and false is returned; the outcome arrives
        // later through the PageSelectListener methods.
        if (permissionManager.hasCallPhonePermission(context))
        {
            /**
             * Berechtigung ist vorhanden zum Tel-Anruf
             */
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        else
        {
            /**
             * Call Phone-Permission anfragen
             */
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null)
            {
                mainActivity.requestPermissionWithRationale(Manifest.permission.CALL_PHONE, 123, this);
            }
        }
        return false;
    }

    /**
     * Startet den Anruf und protokolliert ihn beim Auftrag,
     * falls die Nummer die Auftragsnummer ist
     *
     * @param phone  TelefonModel Aruf-Buttons
     * @return boolean Konnte Anruf durchgeführt werden?
     */
    private boolean callPhone(TelefonModel phone)
    {
        // Stored even if the call fails, so onPageSelected or onPageDeselected can pick it up
        // after the permission request below.
        pendingPhone = phone;
        if (permissionManager.hasCallPhonePermission(context))
        {
            Uri uri = Uri.parse("tel:" + phone.getPhone());
            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
            // A second check directly against the platform; if it reports no grant, false is
            // returned without starting a new permission request.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
            context.startActivity(callIntent);
            // Only numbers flagged as the order number are logged, and only when both an order and
            // an OrderService exist.
            if (phone.isOrderNumber() && order != null)
            {
                /**
                 * Anruf beim Auftrag protokollieren
                 */
                OrderService dbService = AppSession.getInstance().getOrderService();
                if (dbService != null)
                {
                    dbService.logCall(order, phone);
                }
            }
            return true;

        }
        else
        {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null)
            {
                mainActivity.requestPermissionWithRationale(Manifest.permission.CALL_PHONE, 4711, this);
            }
            return false;
        }
    }

    /**
     * Zeigt einen Dialog zur Auswahl der Telefonnummer an
     */
    private void showPhoneChooser()
    {
        if (context != null && phones != null && phones.size() > 0)
        {
            /**
             * Auswahl der Nummern ermöglichen
             */
            final PhoneListAdapter phoneListAdapter = new PhoneListAdapter(context, R.layout.sd_cl_order_details_call_listview_item, phones);
            ListView listView = new ListView(context);
            listView.setAdapter(phoneListAdapter);
            final Dialog dialog = DialogUtils.createDialog(context, context.getString(R.string.select_phone_no), listView);
            dialog.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    DialogUtils.dismissDialog(dialog);
                    TelefonModel selectedPhone = (TelefonModel) phoneListAdapter.getItem(position);
                    if (selectedPhone != null && selectedPhone.getPhone() != null)
                    {
                        // Set before hasCallCapability because that method may start a permission
                        // request, and its callback needs this number.
                        pendingPhone = selectedPhone;
                        /**
                         * Anruf starten, sofern möglich
                         */
                        if (hasCallCapability(context))
                        {
                            callPhone(selectedPhone);
                        }
                    }
                }
            });
        }
    }

    /**
     * Startet den vorgemerkten Anruf und setzt ihn bei Erfolg zurück
     */
    @Override
    public void onPageSelected(int permissionCode)
    {
        if (pendingPhone != null)
        {
            // pendingPhone is cleared only when the call actually starts; otherwise it stays for a
            // later retry or for onPageDeselected.
            if (callPhone(pendingPhone))
            {
                pendingPhone = null;
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        int buttonId = view.getId();
        // Only the toolbar button opens the chooser; clicks from other views are ignored.
        if (buttonId == R.id.toolbarButton)
        {
            this.showPhoneChooser();
        }
    }

    @Override
    public void onPageDeselected(int permissionCode)
    {
        if (pendingPhone != null)
        {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no CALL_PHONE
            // permission, so it serves as the fallback when a direct call is not possible.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + pendingPhone.getPhone()));
            context.startActivity(callIntent);
            pendingPhone = null;
        }
        else
        {
            // Without a pending number, only a long hint is shown that the permission must be
            // granted to start a call.
            Toast.makeText(context, "Um einen Anruf zu starten, müssen Sie die Berechtigung einräumen", Toast.LENGTH_LONG).show();
        }
    }
}
