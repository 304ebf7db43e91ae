package app.dealer;

import com.bosch.app.cosa.model.axa.DealerGarageModel;

/**
 * Told which dealer garage the user picked from the list.
 */
public interface DealerGarageSelectionListener {
    void onDealerGarageSelected(DealerGarageModel dealerGarageModel);
}
