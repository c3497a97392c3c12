package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.Search;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import servicestub.ServiceStub;

/** Jobs 5 and 6: a picture search from the camera, and resuming a pending one from the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSearchTest {

	@Rule
	public final TestSupport.Service service = TestSupport.service();
	private final DatabaseAdapterDecorator history = TestSupport.history();

	@Before
	public void bindLocation() {
		TestSupport.bindLocationService();
	}

	/** Starts a search, plays the camera with the photo and waits until the screen shows an outcome. */
	private SearchActivity search(byte[] photo) throws Exception {
		Intent intent = new Intent(SearchActivity.ACTION_SEARCH)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		SearchActivity activity = (SearchActivity) TestSupport.launch(intent);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.evvivia.dordano.paperboy.action.IMAGE_CAPTURE", camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(photo);
		}
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return waitForOutcome(activity);
	}

	private static SearchActivity waitForOutcome(SearchActivity activity) throws Exception {
		TestSupport.waitUntil(() -> activity.isFinishing() || activity.contentWebView.isShown()
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	private Search openedSearch(Activity activity, Class<?> screen) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return history.fetchSearch(next.getLongExtra("search_result_id", -1));
	}

	@Test
	public void oneMatchOpensItsPageSeveralTheListNoMatchIsNotKept() throws Exception {
		Search one = openedSearch(search(service.itemJpeg(ServiceStub.WINE)), ResultActivity.class);
		assertEquals(service.item(ServiceStub.WINE).title, one.getTitle());
		assertFalse(one.isPending());
		assertTrue(one.getUrl().endsWith("/shortcut/" + ServiceStub.WINE));

		Search several = openedSearch(search(service.itemJpeg(ServiceStub.BOOK)), ResultsListActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.multiple_matches), several.getTitle());
		assertEquals(2, several.getSections().get(0).getItems().size());

		SearchActivity none = search(service.unknownJpeg());
		assertFalse(none.isFinishing());
		assertTrue(none.contentWebView.isShown());
		assertEquals(2, history.getSearchResultsCount());
		assertEquals(3, service.queries().size());
	}

	@Test
	public void serviceDownKeepsTheSearchPendingAndTheHistoryResumesIt() throws Exception {
		String up = PaperboyApplication.QUERY_SERVER_URL;
		PaperboyApplication.QUERY_SERVER_URL = "http://127.0.0.1:1"; // nothing listens there
		SearchActivity failed = search(service.itemJpeg(ServiceStub.WINE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(failed.getString(R.string.error_uploading), shadowOf(dialog).getMessage());
		assertFalse(failed.isFinishing());
		assertEquals(1, history.getSearchResultsCount());

		ShadowAlertDialog.reset();
		PaperboyApplication.QUERY_SERVER_URL = up;
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.getListView().performItemClick(null, 0, start.getListAdapter().getItemId(0));
		Intent resume = shadowOf(start).getNextStartedActivity();
		assertEquals(SearchActivity.ACTION_SEND, resume.getAction());
		SearchActivity resumed = waitForOutcome((SearchActivity) TestSupport.launch(resume));
		Search done = openedSearch(resumed, ResultActivity.class);
		assertEquals(resume.getLongExtra(SearchActivity.STATE_SEARCH_ID, 0), done.getId());
		assertEquals(service.item(ServiceStub.WINE).title, done.getTitle());
		assertFalse(done.isPending());
	}
}
