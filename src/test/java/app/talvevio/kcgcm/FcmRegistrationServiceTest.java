package app.talvevio.kcgcm;

import static app.talvevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.talvevio.LoginRegActivity;
import app.talvevio.TestSupport;
import app.talvevio.tools.AppID;
import backend.BackendServer;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token reaches the backend after the first start's server lookup. */
@RunWith(RobolectricTestRunner.class)
public class FcmRegistrationServiceTest {

	@Test
	public void serverLookupRegistersThePushToken() throws Exception {
		BackendServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		JobScheduler jobs = TestSupport.jobScheduler(app);
		Robolectric.buildActivity(LoginRegActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

		waitFor(() -> !jobs.getAllPendingJobs().isEmpty());
		assertEquals(FcmRegistrationService.class.getName(),
				jobs.getAllPendingJobs().get(0).getService().getClassName());

		// the job scheduler runs the queued work
		Robolectric.buildService(FcmRegistrationService.class).create().get().onHandleWork(new Intent());
		String appId = AppID.getAppID(app);
		waitFor(() -> BackendServer.fcmToken(appId) != null);
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(),
				BackendServer.fcmToken(appId));
	}
}
