/*
 * Shows one tour order in a header bar. When the order type matches the literal checked in
 * refreshViews and a corresponding order exists, a second column shows that order. Child views are
 * inflated once at construction. Every label, image and listener is then rebuilt from the model
 * whenever the model is set or notifies its observers, with the work posted through
 * ViewUtils.runOnUiThread. Tapping a column marks it selected, enlarges its title and passes its
 * model to the selection listener. Status buttons open a StatusChangeDialog, which reports back
 * through the two StatusActionInterface callbacks; these undo or apply the status change and may
 * navigate back.
 */
package com.bosch.app.cosa.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.tour.TourHeaderSelectionListener;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.FontHelper;
import com.bosch.app.cosa.view.MapViewFragment;

import app.data.StaticMapUrls;
import app.forms.ActionController;
import app.forms.StatusChangeDialog;
import app.login.ResourceStrings;
import app.session.AppSession;
import app.util.ViewUtils;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Header View to display order information
 */
public class TourOrderHeaderView extends ConstraintLayout implements Observer, StatusActionInterface {

    /**
     * Models and values
     */
    private TourOrderModel orderModel;
    /**
     * Receives refreshAdapter with the model of the tapped column. It may be null, in which case a
     * tap only changes the visuals.
     */
    private TourHeaderSelectionListener selectionListener;
    /**
     * Set at the end of initViews. Until then refreshViews does nothing, because the child view
     * fields have not been looked up yet.
     */
    private boolean initialized = false;
    /**
     * Unscaled title size in pixels, read once from the layout. A selected title uses 1.2 times
     * this value, for example 40 px becomes 48 px, while the other title gets it back exactly.
     * Because both sizes come from this stored base, repeated selections never compound the
     * scaling.
     */
    private float      defaultTextSize = 0;

    /**
     * Views
     */
    private TextView leftTitleLabel;
    private TextView rightTitleLabel;
    private ImageView leftTitleImage;
    private ImageView rightTitleImage;
    private TextView leftMapLabel;
    private TextView rightMapLabel;
    private TextView leftContentLabel;
    private TextView rightContentLabel;
    private Button leftStatusButton;
    private Button rightStatusButton;
    private TextView statusLeftLabel;
    private TextView statusRightLabel;
    private TextView statusLabel;
    /**
     * Chevron glyphs shown under the selected column only. The other column's indicator is set to
     * GONE.
     */
    private TextView leftSelectionIndicator;
    private TextView rightSelectionIndicator;
    /**
     * Tap areas of the two columns. Their background switches between the active and inactive
     * drawables in applySelection.
     */
    private LinearLayout leftClickLayout;
    private LinearLayout rightClickLayout;

    /**
     * Constructor
     * @param context context
     * @param attrs attribute set
     */
    public TourOrderHeaderView(Context context, AttributeSet attrs) {
        // The layout is inflated during construction, so the child fields exist before any model
        // is set. The refreshViews call at the end of initViews does nothing yet, because
        // orderModel is still null.
        super(context, attrs);
        initViews();
    }

    /**
     * Adds the observer upon attach
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers a model that was set while the view was detached. java.util.Observable ignores
        // a second addObserver of the same observer, so a model set while attached is not
        // registered twice.
        if( null != orderModel )   {
            orderModel.addObserver(this);
        }
    }

    /**
     * Removes the observer when on detach
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a detached view from being held and redrawn by the model. A later reattach
        // registers it again in onAttachedToWindow.
        if( null != orderModel )   {
            orderModel.deleteObserver(this);
        }
    }

    /**
     * Sets the selection listener
     * @param listener listener
     */
    public void setTourHeaderSelectionListener(TourHeaderSelectionListener listener)    {
        selectionListener = listener;
    }

    /**
     * Unregisters from the old model before observing the new one, so only one model drives this
     * view. Passing null still unregisters the old model, but the old content stays on screen
     * because refreshViews returns early without a model.
     */
    public void setTourOrderModel(TourOrderModel model)  {
        if(null != orderModel)   {
            orderModel.deleteObserver(this);
        }
        orderModel = model;
        if(null != orderModel)   {
            orderModel.addObserver(this);
        }
        refreshViews();
    }

    /**
     * Observable update call
     * @param o Observable
     * @param arg data
     */
    @Override
    public void update(Observable o, Object arg)    {
        // Any notification, whatever its argument, triggers a full redraw. refreshViews itself
        // posts the work through ViewUtils.runOnUiThread.
        this.refreshViews();
    }

    /**
     * Method to bind click listener.
     * @param component element to bind
     * @param model model to bind
     * @param selected selection state
     */
    private void bindClickListener(View component, TourOrderModel model, final boolean selected)   {
        // Each listener captures its own side flag and model. A tap therefore reports the column
        // the view belongs to, and each refresh replaces the listener with one holding the current
        // models.
        component.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applySelection(selected, model);
            }
        });
    }

    /**
     * Applies the selection change based on the given selection and triggers the callback
     * @param isLeft boolean if selected order is the left one
     * @param model selected TourOrderModel
     */
    private void applySelection(boolean isLeft, TourOrderModel model)   {
        // The listener is told about the new model before the indicators, backgrounds and title
        // sizes change.
        if (null != selectionListener) {
            selectionListener.refreshAdapter(model);
        }
        if(isLeft)   {
            this.rightSelectionIndicator.setVisibility(GONE);
            this.leftSelectionIndicator.setVisibility(VISIBLE);

            /**
             * Update backgrounds
             */
            leftClickLayout.setBackground(this.getResources().getDrawable(R.drawable.tour_header_view_clickarea_active));
            rightClickLayout.setBackground(this.getResources().getDrawable(R.drawable.tour_header_view_clickarea_inactive));

            /**
             * Update sizes
             */
            this.leftTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.2f);
            this.rightTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);

        } else {
            this.rightSelectionIndicator.setVisibility(VISIBLE);
            this.leftSelectionIndicator.setVisibility(GONE);

            /**
             * Update backgrounds
             */
            rightClickLayout.setBackground(this.getResources().getDrawable(R.drawable.tour_header_view_clickarea_active));
            leftClickLayout.setBackground(this.getResources().getDrawable(R.drawable.tour_header_view_clickarea_inactive));

            /**
             * Update sizes
             */
            this.leftTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            this.rightTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.2f);

        }
    }

    /**
     * Initialization of views
     */
    private void initViews()  {
        // Passing this as root attaches the layout's children directly to this ConstraintLayout.
        // Every ID looked up below must exist in that layout, or the field is null and later calls
        // on it fail.
        View.inflate(this.getContext(), R.layout.sd_cl_cargo_order_header_view, this );

        leftTitleImage = this.findViewById(R.id.coTitleImageLeft);
        rightTitleImage = this.findViewById(R.id.coTitleImageRight);
        leftMapLabel = this.findViewById(R.id.coTitleMapLabelLeft);
        rightMapLabel = this.findViewById(R.id.coTitleMapLabelRight);
        leftTitleLabel = this.findViewById(R.id.coTitleLeftLabel);
        rightTitleLabel = this.findViewById(R.id.coTitleRightLabel);
        leftContentLabel = this.findViewById(R.id.coContentLeftLabel);
        rightContentLabel = this.findViewById(R.id.coContentRightLabel);
        leftStatusButton = this.findViewById(R.id.coLeftStatusButton);
        rightStatusButton = this.findViewById(R.id.coRightStatusButton);
        statusLabel = this.findViewById(R.id.coStatusLabel);
        statusLeftLabel = this.findViewById(R.id.coStatusLeftLabel);
        statusRightLabel = this.findViewById(R.id.coStatusRightLabel);
        leftSelectionIndicator = this.findViewById(R.id.coleftSelectionIndicatorLabel);
        rightSelectionIndicator = this.findViewById(R.id.corightSelectionIndicatorLabel);
        leftClickLayout = this.findViewById(R.id.coLeftClickLayout);
        rightClickLayout = this.findViewById(R.id.coRightClickLayout);

        // remember default text size from layout
        defaultTextSize = leftTitleLabel.getTextSize();

        // Set the icons for the selection indicators
        leftSelectionIndicator.setText(R.string.fa_chevron_down);
        rightSelectionIndicator.setText(R.string.fa_chevron_down);
        // The chevron string is a glyph of the icon font, so it only renders as an icon once this
        // typeface is applied.
        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", leftSelectionIndicator);
        ViewUtils.applyTypeface(this.getContext(), "fonts/font_fa.ttf", rightSelectionIndicator);

        // Set before the refresh call so that a model assigned later is drawn. At this point
        // orderModel is still null, so nothing is drawn yet.
        this.initialized = true;
        this.refreshViews();
    }

    /**
     * Navigates back within the given activity
     */
    private static void goBack(MainActivity activity)    {
        // Static, and given the activity captured by the caller, so the posted lambda does not
        // look up MainActivity again.
        activity.onBackPressed();
    }

    /**
     * Method to show the address of the order within a map fragment
     * @param model order model
     * @param titleStringId title id to show
     */
    private void showAddress(TourOrderModel model, int titleStringId) {
        MainActivity mainActivity = MainActivity.getInstance();

        // The map opens only if the model has an address and an activity instance exists;
        // otherwise the tap does nothing. The title comes from the given string resource, and the
        // description from the model's address string.
        if ((model.getAddress() != null) && (mainActivity != null)) {
            MapViewFragment mapFragment = new MapViewFragment();
            mapFragment.setMapTitle(getContext().getString(titleStringId));
            mapFragment.setLocation(model.getAddress());
            mapFragment.setDescription(model.getAddressString());
            // Pushes the current fragment before showing the map fragment.
            mainActivity.pushCurrentFragment();
            mainActivity.showFragmentWithStack(mapFragment, false);
        }
    }

    /**
     * Refreshes the views related to the model
     */
    private void refreshViews() {
        // All view changes for one refresh run inside a single Runnable, so they are applied
        // together on the UI thread.
        if((null != orderModel) && this.initialized) {
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // set width to MATCH_PARENT
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    setLayoutParams(params);

                    // Hide the second status button
                    rightStatusButton.setVisibility(View.GONE);

                    // Matching orders get a pickup column on the left and, if present, the
                    // corresponding order as dropoff on the right. Any other type gets a single
                    // dropoff column. getAuftragsart must not be null, or this call throws.
                    if (orderModel.getAuftragsart().equals("Beladung")) {
                        /*
                         * Load static map of pickup location
                         */
                        ParameterModel parameterModel = AppSession.getInstance().getParameters();

                        // With previews disabled, the address text turns accent-colored and opens
                        // the map, and a map icon label takes the image's place. The image is
                        // INVISIBLE rather than GONE, so it keeps its space in the layout.
                        if((null != parameterModel) && parameterModel.isDisableMapPreviews())    {
                            leftContentLabel.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddress(orderModel, R.string.pickup_address);
                                }
                            });
                            leftContentLabel.setTextColor(getResources().getColor(R.color.iosAccent));

                            leftTitleImage.setVisibility(View.INVISIBLE);
                            leftMapLabel.setVisibility(View.VISIBLE);
                            FontHelper.applyIconFont(getContext(), leftMapLabel);
                            leftMapLabel.setText(R.string.fa_map);
                            leftMapLabel.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddress(orderModel, R.string.pickup_address);
                                }
                            });
                        } else  {
                            // load the static map image of the pickup location
                            StaticMapUrls.loadMapDefaultSize(getContext(), orderModel.getAddress(), leftTitleImage, true, true, true);
                            leftTitleImage.setVisibility(View.VISIBLE);

                            // With previews enabled, the map image is the tap target that opens
                            // the full map. The icon label is removed so the two are not shown
                            // together.
                            leftTitleImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddress(orderModel, R.string.pickup_address);
                                }
                            });

                            leftMapLabel.setVisibility(View.GONE);
                        }

                        // Left Label
                        leftTitleLabel.setText(ResourceStrings.getInstance().getString(R.string.pickup).toUpperCase());
                        // A null address shows an empty string instead of the text "null".
                        leftContentLabel.setText(null != orderModel.getAddress() ? orderModel.getAddress().toString() : "");
                        leftStatusButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                // Passing this view as the StatusActionInterface routes the
                                // dialog's outcome to statusActionCancelled and
                                // statusActionCompleted below.
                                StatusChangeDialog.showChangeStatusDialog(getContext(), orderModel, TourOrderHeaderView.this);
                            }
                        });
                        // Updates the button from the current order on each refresh, so it follows
                        // status changes reported by the model.
                        StatusChangeDialog.updateUndoButton(leftStatusButton, orderModel);
                        statusLabel.setBackgroundColor(orderModel.getStatusColor());
                        statusLeftLabel.setText(orderModel.getStatusString());

                        //Right Label
                        rightTitleLabel.setText(ResourceStrings.getInstance().getString(R.string.dropoff).toUpperCase());
                        // The right column is filled only when a corresponding order exists.
                        // Otherwise its views are hidden in the else branch below.
                        final TourOrderModel correspondingOrder = orderModel.getCorrespondingOrder();
                        if (null != correspondingOrder) {
                            rightContentLabel.setVisibility(View.VISIBLE);
                            rightTitleLabel.setVisibility(View.VISIBLE);
                            statusRightLabel.setVisibility(View.VISIBLE);
                            rightTitleImage.setVisibility(View.VISIBLE);
                            // Bind the listeners
                            bindClickListener(leftTitleLabel, orderModel,true);
                            bindClickListener(statusLeftLabel, orderModel,true);
                            bindClickListener(leftClickLayout, orderModel,true);
                            bindClickListener(rightTitleLabel, correspondingOrder,false);
                            bindClickListener(statusRightLabel, correspondingOrder,false);
                            bindClickListener(rightClickLayout, correspondingOrder,false);

                            // select the left
                            applySelection(true, orderModel);

                            // destination
                            rightContentLabel.setText(null != correspondingOrder.getAddress() ? correspondingOrder.getAddress().toString() : "");
                            // Only the right status text is set here. statusLabel's color always
                            // comes from the left order.
                            statusRightLabel.setText(correspondingOrder.getStatusString());
                            rightStatusButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view2) {
                                    StatusChangeDialog.showChangeStatusDialog(getContext(), orderModel, TourOrderHeaderView.this);
                                }
                            });
                            // The right button's undo state is taken from the corresponding order.
                            StatusChangeDialog.updateUndoButton(rightStatusButton, correspondingOrder);

                            // Right
                            if((null != parameterModel) && parameterModel.isDisableMapPreviews())   {
                                rightContentLabel.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showAddress(correspondingOrder, R.string.dropoff_address);
                                    }
                                });
                                rightContentLabel.setTextColor(getResources().getColor(R.color.iosAccent));

                                // INVISIBLE keeps the image's space, so the right column keeps its
                                // width while the icon label is shown.
                                rightTitleImage.setVisibility(View.INVISIBLE);

                                rightMapLabel.setVisibility(View.VISIBLE);
                                FontHelper.applyIconFont(getContext(), rightMapLabel);
                                rightMapLabel.setText(R.string.fa_map);
                                rightMapLabel.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showAddress(correspondingOrder, R.string.dropoff_address);
                                    }
                                });
                            } else  {
                                // With previews enabled, the content labels select their column,
                                // because the map is opened from the image instead.
                                bindClickListener(leftContentLabel, orderModel,true);
                                bindClickListener(rightContentLabel, correspondingOrder,false);

                                // The image keeps the visibility set earlier in this branch, which
                                // made it VISIBLE.
                                StaticMapUrls.loadMapDefaultSize(getContext(), correspondingOrder.getAddress(), rightTitleImage, true, true, true);

                                rightTitleImage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showAddress(correspondingOrder, R.string.dropoff_address);
                                    }
                                });
                                rightMapLabel.setVisibility(View.GONE);
                            }
                        }   else    {
                            // set Hidden
                            rightStatusButton.setVisibility(View.GONE);
                            rightContentLabel.setVisibility(View.GONE);
                            rightTitleLabel.setVisibility(View.GONE);
                            statusRightLabel.setVisibility(View.GONE);
                            rightTitleImage.setVisibility(View.GONE);
                            rightSelectionIndicator.setVisibility(View.GONE);
                        }
                    } else  {
                        // This branch binds no selection listeners and does not call
                        // applySelection, so the indicators and title sizes stay as they were.
                        leftTitleLabel.setText(ResourceStrings.getInstance().getString(R.string.dropoff).toUpperCase());
                        statusLeftLabel.setText(orderModel.getStatusString());
                        leftContentLabel.setText(null != orderModel.getAddress() ? orderModel.getAddress().toString() : "");
                        leftStatusButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                StatusChangeDialog.showChangeStatusDialog(getContext(), orderModel, TourOrderHeaderView.this);
                            }
                        });
                        StatusChangeDialog.updateUndoButton(leftStatusButton, orderModel);

                        ParameterModel parameterModel = AppSession.getInstance().getParameters();

                        // Same preview switch as the pickup column, but the map is titled with the
                        // dropoff address string.
                        if((null != parameterModel) && parameterModel.isDisableMapPreviews())    {
                            leftContentLabel.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddress(orderModel, R.string.dropoff_address);
                                }
                            });
                            leftContentLabel.setTextColor(getResources().getColor(R.color.iosAccent));

                            leftTitleImage.setVisibility(View.INVISIBLE);

                            leftMapLabel.setVisibility(View.VISIBLE);
                            FontHelper.applyIconFont(getContext(), leftMapLabel);
                            leftMapLabel.setText(R.string.fa_map);
                            leftMapLabel.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddress(orderModel, R.string.dropoff_address);
                                }
                            });
                        } else  {
                            // Load the static map for dropoff location
                            StaticMapUrls.loadMapDefaultSize(getContext(), orderModel.getAddress(), leftTitleImage, true, true, true);
                            leftTitleImage.setVisibility(View.VISIBLE);
                            leftMapLabel.setVisibility(View.GONE);

                            leftTitleImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAddress(orderModel, R.string.dropoff_address);
                                }
                            });
                        }


                        // The status color strip is set in both branches from the displayed order.
                        statusLabel.setBackgroundColor(orderModel.getStatusColor());
                        // Hides every right-column view. The layout then shows only the dropoff
                        // column.
                        rightTitleLabel.setVisibility(View.GONE);
                        rightContentLabel.setVisibility(View.GONE);
                        rightTitleImage.setVisibility(View.GONE);
                        statusRightLabel.setVisibility(View.GONE);
                        rightStatusButton.setVisibility(View.GONE);
                        rightSelectionIndicator.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Called when a status action is cancelled.
     */
    @Override
    public void statusActionCancelled(ActionController parent, StatusActionModel action, Object o, boolean actionResult) {
        // Both callbacks do nothing unless a parent handler is given and o is itself a
        // ActionController.
        if((null != parent) && (o instanceof ActionController))   {
            // If the action is optional, the code tries to undo the last action with the given
            // result. When undoLastAction returns false, the pending status change is applied
            // instead.
            if(!action.isRequired())    {
                // return to previous status
               if(!parent.undoLastAction(actionResult)) {
                   parent.applyStatusChange(this.getContext());
               }
            } else  {
                // If the action is required, nothing is undone or applied. The action's cancel
                // message is shown as a long toast on the activity's UI thread.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.getInstance(), action.getCancelMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Called when a status action finishes, with the same guard on parent and o as
     * statusActionCancelled.
     */
    @Override
    public void statusActionCompleted(ActionController parent, StatusActionModel action, Object o, boolean actionResult) {
        if((null != parent) && (o instanceof ActionController))   {
            // Closing an order applies the status change first and then posts the back navigation.
            // If there is no activity, the change is still applied but the screen stays.
            if(action.getActionType() == StatusActionModel.ACTION.CLOSE_ORDER)    {
                // apply the status change and navigate back
                parent.applyStatusChange(this.getContext());
                MainActivity activity = MainActivity.getInstance();
                if( null != activity)   {
                    ViewUtils.runOnUiThread(()-> TourOrderHeaderView.goBack(activity) );
                }
            } else  {
                // return to previous status
                if(!parent.undoLastAction(actionResult)) {
                    parent.applyStatusChange(this.getContext());
                }
            }
        }
    }
}
