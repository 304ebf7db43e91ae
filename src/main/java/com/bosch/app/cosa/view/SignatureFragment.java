/*
 * Shows a drawing surface for a signature element; on OK it stores the drawn bitmap in the
 * element, hands the element's form to FormController for sending and goes back. setElement must
 * be called before the view is created, because onCreateView passes the element to the
 * SignatureView. While the page is shown the activity's back handler is removed, and onDetach puts
 * the saved one back.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;

import de.adac.porta.II.R;
import app.dialog.SignatureView;
import app.navigation.DocActiveListener;
import app.forms.FormController;
import app.login.KeyboardUtils;
import app.util.ViewUtils;

public class SignatureFragment extends Fragment implements View.OnClickListener, TabPage {

    private SignatureListener listener;
    private SignatureElementModel element;
    /**
     * Created in onCreateView and null before that, which onClick checks.
     */
    private SignatureView signatureView = null;
    /**
     * Back handler the activity had before this page, restored in onDetach.
     */
    private DocActiveListener savedState = null;

    public SignatureFragment() {
        // Required empty public constructor
    }

    /**
     * The element's form goes to FormController before leaving, and the snackbar is requested
     * after the back press.
     */
    private void saveAndClose() {
        MainActivity activity = MainActivity.getInstance();

        if (null != activity) {
            FormController uploadManager = FormController.getInstance();
            if (uploadManager != null) {
                uploadManager.sendUnsentForm(element.getFormDocumentModel(), activity.getApplicationContext());
            }
            activity.onBackPressed();
            activity.showSnackbarAsync(true);
        }
    }

    public interface SignatureListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement SignatureListener are rejected with a RuntimeException.
        if (context instanceof SignatureListener) {
            listener = (SignatureListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sign);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_signature_view, container, false);

        signatureView = new SignatureView(this.getContext(), element);
        FrameLayout frameLayout = (FrameLayout) fragmentView.findViewById(R.id.framelayout1);
        frameLayout.addView(signatureView);
        Button btnClear = (Button) fragmentView.findViewById(R.id.sigCancelButton);
        // The clear button is treated as optional in the layout, while the OK button is used
        // without a null check.
        if (btnClear != null) {
            btnClear.setOnClickListener(this);
            ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", btnClear);
            btnClear.setText(R.string.fa_icon_trash);
        }
        Button btnOK = (Button) fragmentView.findViewById(R.id.sigOKButton);
        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", btnOK);
        btnOK.setOnClickListener(this);
        btnOK.setText(R.string.fa_check);
        btnOK.clearFocus();
        // Focus moves to OK and the keyboard is hidden, so no text input keeps focus over the
        // drawing surface.
        btnOK.requestFocus();
        KeyboardUtils.hide(btnOK.getWindowToken());
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            // The current back handler is saved and cleared while signing; onDetach restores it,
            // so the two steps must stay paired.
            savedState = activity.getBackHandler();
            activity.setBackHandler(null);
        }

        return fragmentView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setBackHandler(savedState);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.sigOKButton:
                if ((null != signatureView) && (null != element)) {
                    // The bitmap is taken from the view before release() is called on it.
                    element.setResult(signatureView.getBitmap(), true);
                    signatureView.release();
                }
                saveAndClose();
                break;
            case R.id.sigCancelButton:
                if (null != signatureView) {
                    // Clearing only wipes the drawing and leaves the page open.
                    signatureView.clear();
                }
                break;
        }

    }

    @Override
    public int getTabId() {
        // 11 is the tab id this page reports through TabPage.
        return 11;
    }

    public void setElement(SignatureElementModel element) {
        this.element = element;
    }
}
