/*
 * Runs the add-device flow in one activity by swapping fragments in a single container, each
 * tagged with a constant so the shared floating action button can decide what to do next. Screens
 * call the public show methods to move forward. onFabClick reads the tag of the visible fragment
 * to choose the next step, and onBackPressed reads it to set the toolbar and button state. The
 * time of the last add attempt is kept in preferences. If that time is set, the activity opens on
 * the waiting screen instead of device selection. Runtime permission callbacks for SMS and camera
 * go through the PermissionsDispatcher class generated from the annotations.
 */
package app.talvevio.add;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.talvevio.LockActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.ui.MDToast;

import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes PermissionsDispatcher generate AddDeviceActivityPermissionsDispatcher,
 * which wraps the NeedsPermission methods and calls the rationale and never-ask handlers.
 */
@RuntimePermissions
public class AddDeviceActivity extends LockActivity {
    public static final String TAG = "ADD_DEVICE_ACT";
    private ImportTrayPreferences mAppPrefs;
    /**
     * These tags are final fields set from string literals, so they are constant variables. That
     * is what lets onFabClick use them as switch case labels; removing final would stop the switch
     * from compiling.
     */
    private final String FRAGMENT_SELECT_DEVICE = "SELECT_DEVICE_TAG";
    private final String FRAGMENT_ADD_USER = "ADD_USER_TAG";
    private final String FRAGMENT_INVITE = "INVITE_TAG";
    private final String FRAGMENT_PREPARE_WATCH = "PREPARE_WATCH";
    private final String FRAGMENT_ADD_WATCH = "ADD_WATCH_TAG";
    private final String FRAGMENT_HAVE_OR_BUY_WATCH = "HAVE_BUY_WATCH";
    private final String FRAGMENT_CHECK_NUMBER = "CHECK_NUMBER_TAG";
    private final String FRAGMENT_WAIT_TIMER = "WAIT_TIMER_TAG";
    private final String FRAGMENT_WATCH_NOT_ADDED = "WATCH_NOT_ADDED";
    /**
     * Holds only the most recent transaction. Each show method starts a fresh one before use,
     * because a committed transaction cannot be reused.
     */
    private FragmentTransaction mFragmentTransaction;
    private Toolbar mToolbar;
    private FloatingActionButton mFab;
    /**
     * Request code for the app settings screen opened from the never-ask snackbar. Its result
     * re-runs onFabClick.
     */
    private static int REQ_CODE_NEVERASK_PERMISSIONS = 112;
    public static int REQ_CODE_SEND_SMS = 113;
    private View mRootView;
    /**
     * Tracks whether the activity is between onResume and onPause. popBackStack is called only
     * when this is true, since the fragment manager throws if the stack is popped after the state
     * has been saved.
     */
    private boolean mIsResumed;
    /**
     * Scan result shared with the fragments through the getter and setter; it starts empty.
     */
    private String mCodeScanResult = "";

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
    }

    @Override
    public void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_with_fab );

        mAppPrefs = new ImportTrayPreferences(this);

        mRootView = findViewById(R.id.rootView);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // setStatusBarColor exists from API 21, and it only takes effect when the window draws the
        // system bar backgrounds, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor( Color.LTGRAY);
        }
        //FAB settings
        mFab = findViewById( R.id.actionFab );
        // The button starts hidden and is shown only by the screens that use it (prepare watch and
        // add user).
        mFab.hide();
        mFab.setOnClickListener(view -> onFabClick());

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A stored time of 0, the default when the key is missing, means no pending add. Any other
        // value sends the user straight to the waiting timer and passes it the stored time as
        // extraTime.
        long lastAddWatchTms = mAppPrefs.getLong("lastAddWatchTms", 0);
        Bundle bundle = new Bundle();
        if ( lastAddWatchTms == 0 ) {
            bundle.putBoolean("animate", true);
            SelectDeviceFragment fragment = new SelectDeviceFragment();
            fragment.setArguments(bundle);
            mFragmentTransaction.add(R.id.fragmentContentLay, fragment, FRAGMENT_SELECT_DEVICE);
            mFragmentTransaction.commit();
        } else {
            bundle.putLong("extraTime", lastAddWatchTms);
            WaitingTimerFragment fragment = new WaitingTimerFragment();
            fragment.setArguments(bundle);
            mFragmentTransaction.add(R.id.fragmentContentLay, fragment, FRAGMENT_WAIT_TIMER);
            mFragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The action depends on the tag of the visible fragment. The switch needs a non-null tag, and
     * every fragment this activity adds has one. Tags without a case, such as invite, buy-or-have,
     * not-added and the scanner, do nothing.
     */
    public void onFabClick() {
        final Fragment fragment = getVisibleFragment();
        if (fragment != null) {
            switch ( fragment.getTag() ) {
                case FRAGMENT_SELECT_DEVICE:
                    mFab.hide();
                    break;
                case FRAGMENT_ADD_USER:
                    mFab.hide();
                    showInviteCodeFragment( ((AddUserFragment) fragment).getIsParent() );
                    break;
                case FRAGMENT_PREPARE_WATCH:
                    showAddWatchFragment();
                    break;
                case FRAGMENT_ADD_WATCH:
                    ((AddWatchFragment)fragment).checkAndShowNextFragment();
                    break;
                case FRAGMENT_CHECK_NUMBER:
                    // This path calls the fragment directly, without the SEND_SMS check that the
                    // annotated checkNumber would get through the dispatcher.
                    checkNumberWithoutPermission((CheckNumberFragment)fragment);
                    break;
                case FRAGMENT_WAIT_TIMER:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @NeedsPermission(android.Manifest.permission.SEND_SMS)
    void checkNumber(final CheckNumberFragment fragment) {
        fragment.checkConfirmAndShowNextFragment();
    }

    void checkNumberWithoutPermission(final CheckNumberFragment fragment) {
        fragment.checkConfirmAndShowNextFragment();
    }

    public void startSmsIntentActivity(final Intent intent) {
        // If no app can handle the SMS intent, nothing starts, so no result arrives and the
        // waiting screen is never shown.
        if ( intent.resolveActivity( getPackageManager() ) != null ) {
            startActivityForResult(intent, REQ_CODE_SEND_SMS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        // Coming back from app settings repeats the button action for the current screen, so the
        // step the permission blocked runs again. Any result from the SMS app, even a cancel,
        // saves the time and shows the waiting screen.
        if (requestCode == REQ_CODE_NEVERASK_PERMISSIONS) {
            onFabClick();
        } else if (requestCode == REQ_CODE_SEND_SMS) {
            showWaitingFragmentAndSaveTime();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // NOTE: delegate the permission handling to generated method
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Sends the result to the generated dispatcher, which calls the NeedsPermission method or
        // the never-ask handler depending on the grant.
        AddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult( this, requestCode, grantResults );
    }

    @OnShowRationale(android.Manifest.permission.SEND_SMS)
    void showRationaleForSms(final PermissionRequest request) {
        // The snackbar stays until the user acts. Tapping the action calls request.proceed(),
        // which shows the system permission dialog.
        showActionSnackbar(
                getString( R.string.rationale_sms ),
                getString( R.string.button_allow ),
                R.color.prpl,
                view -> request.proceed() );
    }

    @OnNeverAskAgain(android.Manifest.permission.SEND_SMS)
    void showNeverAskForSms() {
        showActionSnackbar(
                getString( R.string.rationale_sms ),
                getString( R.string.button_allow ),
                R.color.accent_red,
                view -> { // User tapped button
                    // The system dialog will no longer appear, so the user is sent to this app's
                    // details page in system settings. The request code makes onActivityResult
                    // retry the button action on return.
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())),
                            REQ_CODE_NEVERASK_PERMISSIONS );
                    MDToast.makeText(
                            this,
                            getString( R.string.neverask_sms ),
                            MDToast.LENGTH_LONG,
                            3
                    );
                } );
    }

    /**
     * Returns the first visible fragment in the fragment manager's list order, or null if none is
     * visible. onFabClick and onBackPressed both rely on it to tell which screen is shown.
     */
    public Fragment getVisibleFragment(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if ( fragments != null ) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public void showPrepareWatchFragment(){
        mToolbar.setTitle(R.string.watch_adding);
        PrepareWatchFragment fragment = new PrepareWatchFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Added to the back stack so Back returns to the buy-or-have screen.
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_PREPARE_WATCH).addToBackStack(null);
        mFragmentTransaction.commit();
        mFab.show();
    }

    public void showWatchNotAddedFragment(){
        // When resumed, the whole back stack is cleared first, so this screen ends up alone. It is
        // not added to the stack, so a later Back finds a count of 0 and returns to the map.
        // commitAllowingStateLoss lets the replace go through even after the state has been saved.
        if(mIsResumed){
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mToolbar.setTitle(R.string.add_watch_failed);
        WatchNotAddedFragment fragment = new WatchNotAddedFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_WATCH_NOT_ADDED);
        mFragmentTransaction.commitAllowingStateLoss();
        mFab.hide();
    }

    public void showAlreadyHaveOrBuyWatch(){
        mFab.hide();
        AlreadyHaveOrBuyWatchFragment fragment = new AlreadyHaveOrBuyWatchFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_HAVE_OR_BUY_WATCH).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showAddWatchFragment(){
        AddWatchFragment fragment = new AddWatchFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_ADD_WATCH).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showAddUserFragment( final boolean isParent){
        // The same flag is passed on to AddUserFragment, and onFabClick later reads it back from
        // there to open the invite screen.
        mToolbar.setTitle( isParent? R.string.parent_invitation : R.string.child_invitation );
        Bundle bundle = new Bundle();
        bundle.putBoolean("isParent", isParent);
        AddUserFragment fragment = new AddUserFragment();
        fragment.setArguments(bundle);
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_ADD_USER).addToBackStack(null);
        mFragmentTransaction.commit();
        mFab.show();
    }

    public void showInviteCodeFragment( final boolean isParent){
        Bundle bundle = new Bundle();
        bundle.putBoolean("isParent", isParent);
        InviteCodeFragment fragment = new InviteCodeFragment();
        fragment.setArguments(bundle);
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_INVITE).addToBackStack("");
        mFragmentTransaction.commit();
    }

    public void showCheckNumberFragment( final String name, final String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("watchName", name );
        bundle.putString("watchPhone", phone );
        CheckNumberFragment fragment = new CheckNumberFragment();
        fragment.setArguments( bundle );
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace( R.id.fragmentContentLay, fragment, FRAGMENT_CHECK_NUMBER ).addToBackStack( "" );
        mFragmentTransaction.commit();
    }

    /**
     * The watch ID is not passed on: CheckNumberFragment reads only the name and the phone.
     */
    public void showCheckNumberFragment( final String watchId, final String unused, final String name, final String phone) {
        // Forwards only name and phone; watchId and unused are dropped.
        showCheckNumberFragment( name, phone );
    }

    /**
     * Runs directly only when CAMERA is already granted. Callers go through the generated
     * dispatcher wrapper.
     */
    @NeedsPermission(android.Manifest.permission.CAMERA)
    void showWatchIdScanFragment() {
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace( R.id.fragmentContentLay, new WatchIdScannerFragment(), "WATCH_ID_SCAN" ).addToBackStack( null );
        mFragmentTransaction.commit();
    }

    public String getCodeScanResult() {
        return mCodeScanResult;
    }

    public void setCodeScanResult(final String result) {
        mCodeScanResult = result;
    }

    public void showWaitingFragmentAndSaveTime() {
        // Saves the time before swapping screens, so a restarted activity opens on the waiting
        // timer (see onCreate). When this runs from onActivityResult, which comes before onResume,
        // mIsResumed is false, so the stack is not popped and only the replace is made.
        mAppPrefs.put("lastAddWatchTms", System.currentTimeMillis() );
        final WaitingTimerFragment fragment = new WaitingTimerFragment();
        if ( mIsResumed ) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace( R.id.fragmentContentLay, fragment, FRAGMENT_WAIT_TIMER );
        mFragmentTransaction.commitAllowingStateLoss();
        mFab.hide();
    }

    @Override
    public void onBackPressed() {
        // With an empty stack, Back leaves for the map. With one entry, the pop returns to the
        // first screen, so the title is cleared and the button hidden. With more entries, the
        // visible tag decides. Leaving prepare-watch clears the title and hides the button. The
        // waiting and not-added screens go to the map. Any other screen shows the button again,
        // because the screen below uses it. For example, with two entries and the prepare-watch
        // screen visible, the title is cleared, the button hidden, and the stack popped.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            return2Map();
        } else {
            if (count == 1) {
                mFab.hide();
                mToolbar.setTitle("");
            } else {
                Fragment fragment = getVisibleFragment();
                if (fragment.getTag() != null && fragment.getTag().equals(FRAGMENT_PREPARE_WATCH)) {
                    mToolbar.setTitle("");
                    mFab.hide();
                } else {
                    if (fragment.getTag() != null && (fragment.getTag().equals(FRAGMENT_WAIT_TIMER) ||
                            fragment.getTag().equals(FRAGMENT_WATCH_NOT_ADDED))) {
                        return2Map();
                    } else {
                        mFab.show();
                    }
                }
            }
            // Pops one back stack entry. This line is reached for every non-zero count, even after
            // return2Map has called finish.
            super.onBackPressed();
        }
    }

    /**
     * Finishes this activity and opens MainActivity with the extra "back" set to true.
     */
    private void return2Map() {
        finish();
        final Intent intent = new Intent( this, MainActivity.class );
        intent.putExtra("back", true);
        startActivity(intent);
    }

    @NonNull
    public void showSnackbar(@NonNull final String msg, final int colorId) {
        // A short snackbar anchored to the root view. colorId is a color resource, resolved
        // through ContextCompat.
        final Snackbar snackBar = Snackbar.make(mRootView, msg, Snackbar.LENGTH_SHORT);
        //set color to snackBar
        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor( ContextCompat.getColor(getApplicationContext(), colorId) );
        // change snackbar text color
        final TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(2);
        textView.setTextColor( ContextCompat.getColor(getApplicationContext(), android.R.color.white) );
        snackBar.show();
    }

    @NonNull
    public void showActionSnackbar(@NonNull final String msg,@NonNull final String actionName,
                                   final int colorId, final View.OnClickListener listener) {
        // An indefinite snackbar stays up until its action is tapped or it is dismissed, which
        // gives the permission prompts time to be read.
        final Snackbar snackBar = Snackbar.make(mRootView, msg, Snackbar.LENGTH_INDEFINITE);
        //set color to snackBar
        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor( ContextCompat.getColor(getApplicationContext(), colorId) );
        // change snackbar text color
        final TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        // Allows two lines of text, so longer rationale messages are not cut off after the first
        // line.
        textView.setMaxLines(2);
        textView.setTextColor( Color.WHITE );
        snackBar.setActionTextColor( Color.WHITE );
        snackBar.setAction( actionName, listener );
        snackBar.show();
    }

}
