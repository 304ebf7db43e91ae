package com.bosch.app.cosa.model

/**
 * Container for a formular to be executed, with the order reference
 * it belongs to. If order reference is a TourModel, this class will
 * contain the first order of that tour.
 */
class StatusAction(
    val statusActionModel: StatusActionModel,
    val actionReference: FormularReference
) {
    /**
     * Description of the form to be displayed for the action.
     */
    var formularEnvelope: FormularEnvelope? = null

    /**
     * Order of the action, if actionReference is TourModel, the
     * first order of the tour will be set here.
     */
    val orderModel: AbstractOrderModel

    init {
        if (actionReference is TourModel) {
            // An empty orders list throws here. Only the tour's first order is kept.
            orderModel = (actionReference as TourModel).orders[0] as AbstractOrderModel
        } else {
            // Any reference that is neither TourModel nor AbstractOrderModel fails this cast with
            // ClassCastException.
            orderModel = actionReference as AbstractOrderModel
        }
    }
}
