/*
 * Last number step of the watch setup. It supplies the title, the contact_numbers command and the
 * finish screen to PhoneNumbersFragment, which does the checking and sending and then opens the
 * finish screen.
 */
package app.talvevio.watchsetup;

import app.talvevio.R;

/**
 * Wizard step: the contact numbers allowed to call the watch, sent as the contact_numbers watch
 * command.
 */
public class ContactPhoneFragment extends PhoneNumbersFragment {

    @Override
    int getTitleId() {
        return R.string.about_contact_phones;
    }

    @Override
    String getCommandType() {
        return "contact_numbers";
    }

    @Override
    void showNextStep(FirstSetupActivity activity) {
        activity.showSetupFinishFragment();
    }

    public void setupPhoneAndGo2NextStep() {
        sendNumbersAndGo2NextStep();
    }
}
