package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.js.JavascriptInterface;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import servicestub.ServiceStub;

/** Job 9: the result page's {@code Android} object downloads a file, saves it and opens a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ResultDownloadTest {

	@Rule
	public final TestSupport.Service service = TestSupport.service();

	@Test
	public void pageDownloadsThePdfSavesItAndOpensAViewerOrShowsTheServiceError() throws Exception {
		Search wine = new Search(service.item(ServiceStub.WINE).title, new byte[0], new Date(), false);
		wine.setRecognized(true);
		wine.setUrl(service.baseUrl() + "/shortcut/" + ServiceStub.WINE);
		long id = TestSupport.history().insertSearch(wine);
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
						.putExtra(ResultActivity.SEARCH_RESULT_ID, id)).setup().get();
		assertEquals(wine.getUrl(), shadowOf(activity.mWebView).getLastLoadedUrl());
		JavascriptInterface page = (JavascriptInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");

		String pdfUrl = service.baseUrl() + "/files/" + ServiceStub.PDF_FILE;
		page.openImageOrPDF(pdfUrl);
		TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		File saved = new File(viewer.getData().getPath());
		assertEquals(Utils.getStoreDir(activity), saved.getParentFile());
		assertArrayEquals(service.file(ServiceStub.PDF_FILE), Files.readAllBytes(saved.toPath()));

		service.stop(); // a saved file opens without the service
		page.openImageOrPDF(pdfUrl);
		assertEquals(viewer.getData(), shadowOf(activity).getNextStartedActivity().getData());

		page.openImageOrPDF(service.baseUrl() + "/files/" + ServiceStub.IMAGE_FILE);
		TestSupport.waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		assertEquals(activity.getString(R.string.error_service),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
