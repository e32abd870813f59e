/*
 * Runs a watch setup wizard whose steps are fragments that take turns in one container, with the
 * watch's sid, oid and key read from the launching intent. The first step is added directly, and
 * each later step replaces the current one. The floating button reads the tag of the visible
 * fragment and calls that step's setup method. The steps read the watch values through the getters
 * and move on by calling the show methods here. Back on a step that has no back stack entry closes
 * the wizard and reopens MainActivity.
 */
package app.talvevio.watchsetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import app.talvevio.LockActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.add.WaitingTimerFragment;

import java.util.List;

public class FirstSetupActivity extends LockActivity {
    public static final String TAG = "WATCH_SETUP_ACT";

    private FloatingActionButton mFab;
    private android.support.v4.app.FragmentTransaction mFragmentTransaction;
    private android.support.v7.widget.Toolbar mToolbar;
    private android.view.View mRootView;
    /**
     * These tags are given to fragments as they are added or replaced, and they are also the case
     * labels in onFabClick, so each must be unique and stay a final field set from a literal.
     */
    private final String FRAGMENT_SET_MAIN = "SET_MAIN";
    private final String FRAGMENT_SET_SOS = "SET_SOS";
    private final String FRAGMENT_SET_PHONE = "SET_PHONE";
    private final String FRAGMENT_FINISH = "SET_FINISH";
    private String mWatchSid = "";
    private String mWatchOid = "";
    private String mWatchKey = "";
    private String mWatchName = "";

    /**
     * Step fragments read these to build their requests; getStringExtra gives null when an extra
     * is absent, so the values can be null after onCreate.
     */
    public String getWatchSid() {
        return mWatchSid;
    }

    public String getWatchOid() {
        return mWatchOid;
    }

    public String getWatchKey() {
        return mWatchKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fab);
        this.mWatchSid = getIntent().getStringExtra("sid");
        this.mWatchOid = getIntent().getStringExtra("oid");
        this.mWatchKey = getIntent().getStringExtra("watchKey");
        this.mWatchName = getIntent().getStringExtra("watchName");
        mRootView = findViewById(R.id.rootView);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(app.talvevio.R.string.watch_setup));
        }
        // setStatusBarColor needs API 21 and only takes effect when the window draws the system
        // bar backgrounds, so the flag is added first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.view.Window window = getWindow();
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.graphics.Color.LTGRAY);
        }
        // The first step is added without a back stack entry. Back pressed on it sees zero entries
        // and leaves the activity. A recreated activity gets its steps back from the saved state.
        if (savedInstanceState == null) {
            mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            MainPhoneFragment fragmentMainPhone = new MainPhoneFragment();
            mFragmentTransaction.add(app.talvevio.R.id.fragmentContentLay, fragmentMainPhone, FRAGMENT_SET_MAIN);
            mFragmentTransaction.commit();
        }
        mFab = findViewById(app.talvevio.R.id.actionFab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick();
            }
        });
        showFab();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it pops a step or leaves the
        // wizard just as the back key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each tag leads to the visible step's own method, which checks its input and moves on through
     * a show method here; when no fragment is visible, a tap does nothing.
     */
    public void onFabClick() {
        Fragment fragment = getVisibleFragment();
        if (fragment != null) {
            switch (fragment.getTag()) {
                case FRAGMENT_SET_MAIN:
                    ((MainPhoneFragment) fragment).setupMainAndGo2NextStep();
                    break;
                case FRAGMENT_SET_SOS:
                    ((SosPhoneFragment) fragment).setupSosAndGo2NextStep();
                    break;
                case FRAGMENT_SET_PHONE:
                    ((ContactPhoneFragment) fragment).setupPhoneAndGo2NextStep();
                    break;
                case FRAGMENT_FINISH:
                    hideFab();
                    break;
            }
        }
    }

    public void showFab() {
        mFab.show();
    }

    public void hideFab() {
        mFab.hide();
    }

    /**
     * Returns the first fragment in the manager's list that is added, not hidden and showing its
     * view; replace leaves one step in the container, so this is normally the current step.
     */
    public Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public void showSosPhoneFragment() {
        SosPhoneFragment fragment = new SosPhoneFragment();
        // A transaction can be committed only once, so a new one is started on every call and the
        // field is overwritten.
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Adding to the back stack lets back undo the replace and bring the previous step back.
        mFragmentTransaction.replace(app.talvevio.R.id.fragmentContentLay, fragment, FRAGMENT_SET_SOS).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showContactPhoneFragment() {
        ContactPhoneFragment fragment = new ContactPhoneFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(app.talvevio.R.id.fragmentContentLay, fragment, FRAGMENT_SET_PHONE).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showSetupFinishFragment() {
        hideFab();
        // With a null name and the inclusive flag, every back stack entry is popped (after main,
        // SOS and contact steps that is two entries). The pop is queued before the replace below,
        // so the finish step ends up alone with no entry, and back from it leaves the wizard.
        getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SetupFinishFragment fragment = new SetupFinishFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(app.talvevio.R.id.fragmentContentLay, fragment, FRAGMENT_FINISH);
        mFragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            this.finish();
            Intent intent = new Intent(this, MainActivity.class);
            // The rfrsh extra passes on whether WaitingTimerFragment reports its waiting view as
            // visible.
            intent.putExtra("rfrsh", WaitingTimerFragment.isWaitingVisible());
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @NonNull
    public void showSnackbar(@NonNull String message, int color) {
        Snackbar snackbar = Snackbar.make(mRootView, message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), color));
        android.widget.TextView tv = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        tv.setMaxLines(2);
        tv.setTextColor(ContextCompat.getColor(this.getApplicationContext(), android.R.color.white));
        snackbar.show();
    }
}
