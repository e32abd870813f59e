/*
 * First number step of the watch setup. It supplies the title, the sos_numbers command and the
 * contact-number step that follows to PhoneNumbersFragment, which checks and sends the numbers.
 */
package app.talvevio.watchsetup;

import app.talvevio.R;

/**
 * Wizard step: the numbers the watch calls on SOS, sent as the sos_numbers watch command.
 */
public class SosPhoneFragment extends PhoneNumbersFragment {

    @Override
    int getTitleId() {
        return R.string.about_sos_phones;
    }

    @Override
    String getCommandType() {
        return "sos_numbers";
    }

    @Override
    void showNextStep(FirstSetupActivity activity) {
        activity.showContactPhoneFragment();
    }

    public void setupSosAndGo2NextStep() {
        sendNumbersAndGo2NextStep();
    }
}
