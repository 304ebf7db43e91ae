/*
 * Shows a list of dealer garages and reports the user's pick through the
 * DealerGarageSelectionListener supplied at construction; DealerGarageAdapter receives that
 * listener together with the list. The static factory instance only checks both arguments and
 * calls the constructor.
 */
package com.bosch.app.cosa.view.axa;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dealer.DealerGarageAdapter;
import app.dealer.DealerGarageSelectionListener;

import com.bosch.app.cosa.view.RequestCodes;
import com.bosch.app.cosa.view.TabPage;

import de.adac.porta.II.R;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SelectDealerFragment extends Fragment implements TabPage {
    private List dealerGarageModels;
    private DealerGarageSelectionListener listener;

    /**
     * Both arguments must be non-null; Intrinsics.checkNotNullParameter throws otherwise.
     */
    public SelectDealerFragment(
            List dealerGarageModels,
            DealerGarageSelectionListener selectDealerGarageInterface
    ) {
        Intrinsics.checkNotNullParameter(dealerGarageModels, "dealerGarageModels");
        Intrinsics.checkNotNullParameter(selectDealerGarageInterface, "selectDealerGarageInterface");
        this.dealerGarageModels = dealerGarageModels;
        this.listener = selectDealerGarageInterface;
    }

    @Override
    public String getTitle(Context context) {
        // A null context or a null string gives an empty title, never null.
        String string = context != null ? context.getString(R.string.select_dealer_garage) : null;
        return string == null ? "" : string;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        View view = inflater.inflate(R.layout.fragment_select_dealer_list, container, false);

        // The layout manager and adapter are set only when the inflated root is itself a
        // RecyclerView; otherwise the view is returned without a list adapter.
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            recyclerView.setAdapter(
                    new DealerGarageAdapter(
                            this.dealerGarageModels,
                            this.listener
                    )
            );
        }

        return view;
    }

    @Override
    public int getTabId() {
        return RequestCodes.REQUEST_CODE_SECOND;
    }

    public static final Factory factory = new Factory(null);

    public static final class Factory {
        /**
         * The marker argument is ignored; this public constructor only lets the static factory
         * field be built with null.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {
        }

        /**
         * Repeats the constructor's null checks, so a null argument fails here before any fragment
         * is created.
         */
        public final SelectDealerFragment create(
                List dealerGarageModels,
                DealerGarageSelectionListener selectDealerGarageInterface
        ) {
            Intrinsics.checkNotNullParameter(dealerGarageModels, "dealerGarageModels");
            Intrinsics.checkNotNullParameter(selectDealerGarageInterface, "selectDealerGarageInterface");
            return new SelectDealerFragment(dealerGarageModels, selectDealerGarageInterface);
        }
    }
}
