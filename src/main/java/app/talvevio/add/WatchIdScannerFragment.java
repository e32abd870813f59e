package app.talvevio.add;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;
import app.talvevio.ui.MyBottomDialogs;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen camera scanner; a 10- or 15-digit code is stored in the activity and the scanner
 * closes.
 */
public class WatchIdScannerFragment extends AppCompatDialogFragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    private BottomSheetDialog mWatchIdErrorDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_add_watch_scan_qr, null);

        // The activity's scan result is cleared below, so a stale code is never reused after this
        // scanner opens.
        mScannerView = layout.findViewById(R.id.scanner_view);

        ((AddDeviceActivity) getActivity()).setCodeScanResult("");
        ((AddDeviceActivity) getActivity()).showActionSnackbar(getString(R.string.code_not_readable_message), getString(R.string.okButton), R.color.prpl, null);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera runs only between onResume and onPause, releasing it whenever the scanner is
        // hidden.
        mScannerView.setResultHandler(this);
        mScannerView.setFormats(ZXingScannerView.ALL_FORMATS);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    public void showWatchIdErrorSnackbar() {
        // The dialog is built once and reused for later bad scans.
        if (mWatchIdErrorDialog == null) {
            mWatchIdErrorDialog = MyBottomDialogs.getWatchIdErrorDialog(getActivity(), view -> {
                mWatchIdErrorDialog.dismiss();
            }, view -> {
                mWatchIdErrorDialog.dismiss();
                getActivity().onBackPressed();
            });

            mWatchIdErrorDialog.setOnDismissListener(dialogInterface -> {
                // ZXing stops delivering results after each scan; resuming here restarts scanning
                // whichever button closed the dialog.
                mScannerView.resumeCameraPreview(WatchIdScannerFragment.this);
            });
        }

        mWatchIdErrorDialog.show();
    }

    @Override
    public void handleResult(Result rawResult) {
        String result = rawResult.toString();

        // Same 10-or-15-digit rule as manual entry in WatchIdFragment.
        if ((result.length() != 10 && result.length() != 15) || !result.matches("[0-9]+"))
            showWatchIdErrorSnackbar();
        else {
            ((AddDeviceActivity) getActivity()).setCodeScanResult(result);
            ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.correct_imei_format), R.color.accent_green);
            // Leaves the scanner; WatchIdFragment.onResume reads the stored code.
            getActivity().onBackPressed();
        }
    }
}
