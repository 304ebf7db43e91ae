/*
 * A number element that also checks the entered digits against a weighted modulo-11 check digit.
 * isComplete(errorMap) reports empty input as incomplete. When an errorMap is given, it adds the
 * stored message under the element identifier for an invalid number and removes it otherwise. The
 * message comes from resource strings and is copied along with the number and the set state.
 */
package com.bosch.app.cosa.model.forms.elements;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;

import app.login.ResourceStrings;

import de.adac.porta.II.R;

import java.util.Map;

public class MitgliedsnummerElementModel extends NumberElementModel {
    private String fehlermeldung = ResourceStrings.getInstance().getString(R.string.no_valid_club_no);

    public MitgliedsnummerElementModel(FormDocumentModel document, FormPageModel parentPage, FormGroupModel parentForm) {
        super(document, parentPage, parentForm);
    }

    /**
     * The last character is the check digit. The other digits, read from the right, are weighted 2
     * to 7 in a repeating cycle and summed; remainders 0 and 1 give check digit 0, and any other
     * remainder r gives 11 - r. Example: 1236 gives 3*2 + 2*3 + 1*4 = 16, 16 % 11 = 5, 11 - 5 = 6,
     * so 1236 passes. The weight table covers up to 18 digits before the check digit.
     */
    private boolean checkMitgliedsnummerGenMOD11(String number) {
        String numberWithoutKontrollziffer = number.substring(0, number.length() - 1);
        int[] gewicht = {2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7};
        int summe = 0;
        for (int i = 1; i <= numberWithoutKontrollziffer.length(); i++) {
            summe += Character.getNumericValue((numberWithoutKontrollziffer.charAt(numberWithoutKontrollziffer.length() - i))) * gewicht[i - 1];
        }
        int kontrollziffer = 0;

        // The body with the computed digit appended is compared with the whole input as text.
        String reversedNumberWithoutKontrollziffer = numberWithoutKontrollziffer;
        switch (summe % 11) {
            case 1:
                kontrollziffer = 0;
                reversedNumberWithoutKontrollziffer += kontrollziffer;
                break;
            case 0:
                kontrollziffer = 0;
                reversedNumberWithoutKontrollziffer += kontrollziffer;
                break;
            default:
                kontrollziffer = 11 - (summe % 11);
                reversedNumberWithoutKontrollziffer += kontrollziffer;
        }

        boolean result = reversedNumberWithoutKontrollziffer.equals(number);
        return result;
    }

    @Override
    public FormElementModel copy(FormDocumentModel document, FormPageModel page, FormGroupModel formgroup) {
        MitgliedsnummerElementModel copy = new MitgliedsnummerElementModel(document, page, formgroup);
        fillFormElementValues(copy);
        copy.setNumber(getNumber());
        copy.setSet(isSet());
        copy.setFehlermeldung(new String(getFehlermeldung()));
        return copy;
    }

    public String getFehlermeldung() {
        return fehlermeldung;
    }

    @Override
    public boolean isComplete(Map<String, String> errorMap) {
        String input = getInput();
        //Leer?
        if (input.equals("")) {
            if (errorMap != null && errorMap.containsKey(getIdentifier())) {
                errorMap.remove(getIdentifier());
            }
            return false;
        }


        //ist Gültig?
        if (errorMap != null) {
            if (!checkMitgliedsnummerGenMOD11(input)) {
                errorMap.put(getIdentifier(), fehlermeldung);
                return false;
            } else {
                if (errorMap.containsKey(getIdentifier())) {
                    errorMap.remove(getIdentifier());
                }
                return isComplete();
            }
        } else {
            // Without an errorMap the check digit is not tested at all.
            return isComplete();
        }


    }

    public void setFehlermeldung(String fehlermeldung) {
        this.fehlermeldung = fehlermeldung;
    }
}
