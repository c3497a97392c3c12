/*
 * Runs whole picture searches through SearchActivity against the local test service and checks
 * where each one ends up. The search helper launches the activity and takes its capture request.
 * It writes the photo bytes to the file that request names, delivers RESULT_OK, then polls until
 * the screen finishes, shows its web view or raises a dialog. Results are read back from the next
 * started activity and from the history database the activities write to. The service-down test
 * swaps the static QUERY_SERVER_URL to an unreachable address and puts the saved value back before
 * resuming the pending search from StartActivity.
 */
package com.evvivia.dordano.paperboy;

import static com.evvivia.dordano.paperboy.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.Search;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import servicestub.ServiceStub;

/** Jobs 5, 6 and 18: a picture search from the camera, with a QR code and the location, and resuming a pending one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSearchTest {

	/**
	 * The rule supplies the running service whose item JPEGs, item titles and recorded queries the
	 * assertions compare against.
	 */
	@Rule
	public final TestSupport.Service service = TestSupport.service();
	/**
	 * History adapter over the same database the activities write to; searches are read back by
	 * the id that intents carry in "search_result_id".
	 */
	private final DatabaseAdapterDecorator history = TestSupport.history();

	/**
	 * Runs before each test so a search can attach a location; the QR test then expects the
	 * simulated GPS fix on the stored search.
	 */
	@Before
	public void bindLocation() {
		TestSupport.bindLocationService();
	}

	/** Starts a search, plays the camera with the photo and waits until the screen shows an outcome. */
	private SearchActivity search(byte[] photo) throws Exception {
		// Scoping the intent to the app's own package makes the launch resolve to SearchActivity.
		Intent intent = new Intent(SearchActivity.ACTION_SEARCH)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		SearchActivity activity = (SearchActivity) TestSupport.launch(intent);
		// The activity's first started-for-result intent must be the capture request; its
		// EXTRA_OUTPUT URI names the file the activity reads after the result arrives.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.evvivia.dordano.paperboy.action.IMAGE_CAPTURE", camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writing the bytes to that path plays the camera's part, so the result below carries no
		// data intent.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(photo);
		}
		// The result is matched to the pending request by its original intent, which is why the
		// capture intent is passed back rather than a new one.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return waitForOutcome(activity);
	}

	/**
	 * Polls for one of three outcomes: finishing (another screen was opened), the web view shown
	 * (the no-match page), or an alert dialog (an error). The dialog check reads the latest dialog
	 * process-wide, which is why the service-down test resets it before waiting again.
	 */
	private static SearchActivity waitForOutcome(SearchActivity activity) throws Exception {
		TestSupport.waitUntil(() -> activity.isFinishing() || activity.contentWebView.isShown()
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	/**
	 * Checks that the next started screen is of the given class and loads the Search whose id it
	 * was given.
	 */
	private Search openedSearch(Activity activity, Class<?> screen) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return history.fetchSearch(next.getLongExtra("search_result_id", -1));
	}

	@Test
	public void oneMatchOpensItsPageSeveralTheListNoMatchIsNotKept() throws Exception {
		// A single match opens ResultActivity with a finished, non-pending search whose URL ends
		// in "/shortcut/" plus the item id.
		Search one = openedSearch(search(service.itemJpeg(ServiceStub.WINE)), ResultActivity.class);
		assertEquals(service.item(ServiceStub.WINE).title, one.getTitle());
		assertFalse(one.isPending());
		assertTrue(one.getUrl().endsWith("/shortcut/" + ServiceStub.WINE));

		// The book photo yields two items in its first section, so the list screen opens and the
		// search is titled with the multiple_matches string.
		Search several = openedSearch(search(service.itemJpeg(ServiceStub.BOOK)), ResultsListActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.multiple_matches), several.getTitle());
		assertEquals(2, several.getSections().get(0).getItems().size());

		// With no match the activity stays open on its web view. Only two searches are in the
		// history while the service saw all three queries, so a search with no match is not
		// stored.
		SearchActivity none = search(service.unknownJpeg());
		assertFalse(none.isFinishing());
		assertTrue(none.contentWebView.isShown());
		assertEquals(2, history.getSearchResultsCount());
		assertEquals(3, service.queries().size());
	}

	@Test
	public void serviceDownKeepsTheSearchPendingAndTheHistoryResumesIt() throws Exception {
		// The current server URL is saved so it can be restored once the failed upload has been
		// checked.
		String up = PaperboyApplication.QUERY_SERVER_URL;
		// Port 1 on the loopback address is unreachable, so the upload fails and the activity
		// shows error_uploading.
		PaperboyApplication.QUERY_SERVER_URL = "http://127.0.0.1:1"; // nothing listens there
		SearchActivity failed = search(service.itemJpeg(ServiceStub.WINE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(failed.getString(R.string.error_uploading), shadowOf(dialog).getMessage());
		assertFalse(failed.isFinishing());
		// One history entry after the failure: the search is kept, pending, so it can be resumed.
		assertEquals(1, history.getSearchResultsCount());

		// Clears the recorded dialog so the later waitForOutcome does not stop at this old error.
		ShadowAlertDialog.reset();
		PaperboyApplication.QUERY_SERVER_URL = up;
		// The history list's only row is the pending search; tapping it starts SearchActivity with
		// ACTION_SEND, which resumes that search.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.getListView().performItemClick(null, 0, start.getListAdapter().getItemId(0));
		Intent resume = shadowOf(start).getNextStartedActivity();
		assertEquals(SearchActivity.ACTION_SEND, resume.getAction());
		ActivityController<SearchActivity> resuming = Robolectric.buildActivity(SearchActivity.class, resume).setup();
		// The running task is read by reflection; after pause and resume the same object is still
		// there, so the upload was not restarted.
		Object task = field(resuming.get(), "searchTask");
		resuming.pause().resume(); // e.g. under a dialog: no state is saved, the search goes on
		assertSame(task, field(resuming.get(), "searchTask"));
		SearchActivity resumed = waitForOutcome(resuming.get());
		Search done = openedSearch(resumed, ResultActivity.class);
		// The finished search keeps the id passed as STATE_SEARCH_ID, so resuming updates the
		// stored row rather than inserting a new one.
		assertEquals(resume.getLongExtra(SearchActivity.STATE_SEARCH_ID, 0), done.getId());
		assertEquals(service.item(ServiceStub.WINE).title, done.getTitle());
		assertFalse(done.isPending());
	}

	@Test
	public void qrCodeInTheScaledUprightPictureOpensItsLinkAndIsKeptWithTheLocation() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This simulated fix is expected as the stored latitude and longitude.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.46);
		here.setLongitude(9.19);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		String link = "http://example.org/qr-poster";
		// The code is drawn on a 1200 by 900 landscape canvas.
		BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 1200, 900);
		int[] pixels = new int[1200 * 900];
		// Row-major expansion of the bit matrix: index i maps to x = i % 1200 and y = i / 1200;
		// for example, i = 1201 is pixel (1, 1). Set bits become opaque black and clear bits
		// opaque white.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = code.get(i % 1200, i / 1200) ? 0xff000000 : 0xffffffff;
		}
		// Encoded as JPEG at quality 90.
		ByteArrayOutputStream landscape = new ByteArrayOutputStream(); // larger than the app uploads
		Bitmap.createBitmap(pixels, 1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				landscape);

		SearchActivity search = search(landscape.toByteArray());
		Intent next = shadowOf(search).getNextStartedActivity();
		// A decoded QR code opens QrResultActivity with the code's text in the "url" extra.
		assertEquals(QrResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getStringExtra("url"));
		// The preview comes out 600 wide and 800 tall: the landscape photo is turned upright and
		// scaled by two thirds (900 × 2/3 = 600, 1200 × 2/3 = 800).
		Bitmap upload = ((BitmapDrawable) ((ImageView) search.findViewById(R.id.upload_image)).getDrawable())
				.getBitmap();
		assertEquals(600, upload.getWidth());
		assertEquals(800, upload.getHeight());

		// The adapter is opened only around the cursor read and closed afterwards; column 0 of the
		// single row is the search id.
		history.open();
		Cursor all = history.fetchAllSearchResults();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		Search kept = history.fetchSearch(all.getLong(0));
		all.close();
		history.close();
		// The QR search is stored as recognized, not pending, with the link as its URL. Its image
		// is the barcode thumbnail resource rather than the photo, which is checked by comparing
		// decoded widths.
		assertTrue(kept.isRecognized() && !kept.isPending());
		assertEquals(link, kept.getUrl());
		Bitmap thumbnail = BitmapFactory.decodeResource(app.getResources(), R.drawable.barcode_thumnbail);
		assertEquals(thumbnail.getWidth(), BitmapFactory.decodeByteArray(kept.getImage(), 0, kept.getImage().length)
				.getWidth());
		assertEquals(45.46, kept.getLatitude(), 1e-9);
		assertEquals(9.19, kept.getLongitude(), 1e-9);
	}
}
