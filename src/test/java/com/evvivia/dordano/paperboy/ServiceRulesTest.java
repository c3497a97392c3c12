package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.evvivia.dordano.paperboy.account.AccountResponseHandler;
import com.evvivia.dordano.paperboy.account.AccountSettings;
import com.evvivia.dordano.paperboy.account.put.AccountPutRequestBuilder;
import com.evvivia.dordano.paperboy.account.put.AccountPutRequestData;
import com.evvivia.dordano.paperboy.search.choice.ChoiceRequestBuilder;
import com.evvivia.dordano.paperboy.search.choice.ChoiceRequestData;
import com.evvivia.dordano.paperboy.search.choice.ChoiceResponseHandler;
import com.evvivia.dordano.paperboy.session.AuthenticationResponseHandler;
import com.evvivia.dordano.paperboy.session.Authenticator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import servicestub.ServiceStub;

/** The rules the service jobs rest on: replies the handlers refuse, the login cookie, the requests' headers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	/** Asserts that the handler refuses a reply of this status, without a Location, as an IOException. */
	private static void refuses(ResponseHandler<String> handler, int status) throws Exception {
		// The body is set so that a refusal comes from the status alone, not from a reply without
		// an entity.
		HttpResponse reply = new BasicHttpResponse(org.apache.http.HttpVersion.HTTP_1_1, status, "");
		reply.setEntity(new StringEntity("<reply/>"));
		try {
			handler.handleResponse(reply);
			// fail throws an AssertionError, which is not an IOException, so neither catch below
			// swallows it.
			fail("accepted " + status);
		} catch (HttpResponseException e) {
			// HttpResponseException extends IOException, so this catch must stay ahead of the next
			// one. A handler has to refuse these replies with some other IOException.
			fail("refused " + status + " as an HTTP error");
		} catch (IOException expected) {
		}
	}

	@Test
	public void handlersRefuseSuccessRepliesTheyCannotUse() throws Exception {
		refuses(new AccountResponseHandler(), 201); // only 200 holds the settings
		refuses(new ChoiceResponseHandler(), 204);
		refuses(new AuthenticationResponseHandler(), 201); // a session is made, but no Location says where
	}

	@Test
	public void authenticatorKeepsTheSessionCookieAmongOthersAndThrowsOnServiceErrors() throws Exception {
		ServiceStub service = new ServiceStub(0, "session"); // sorts after the device-id cookie: not the first one
		service.pointAppAtMe();
		try {
			assertEquals("session", new Authenticator().query(ServiceStub.USER, ServiceStub.PASSWORD)
					.getCookie().getName());
			// The service answers this path with 404, as asserted below, and the Authenticator
			// must throw rather than return no session.
			PaperboyApplication.SESSION_SERVER_URL = service.baseUrl() + "/sessions";
			try {
				new Authenticator().query(ServiceStub.USER, ServiceStub.PASSWORD);
				fail();
			} catch (HttpResponseException e) {
				assertEquals(404, e.getStatusCode()); // only 422, a refused login, gives no session silently
			}
		} finally {
			// Stopped even when an assertion fails, so no server outlives the test.
			service.stop();
		}
	}

	/** What the stand-in does not check: the XML requests say so, and the choice carries the login cookie. */
	@Test
	public void requestsSayTheyAreXmlAndTheChoiceCarriesTheLoginCookie() throws Exception {
		HttpEntityEnclosingRequestBase put = new AccountPutRequestBuilder(
				new AccountPutRequestData("s=1", new AccountSettings(true))).build();
		// getFirstHeader gives null when the header is absent, so a missing header fails as a
		// NullPointerException rather than as an assertion.
		assertEquals("application/xml", put.getFirstHeader("Content-Type").getValue());
		HttpEntityEnclosingRequestBase choice = new ChoiceRequestBuilder(new ChoiceRequestData("s=1", "u-1", "img-2"))
				.build();
		assertEquals("application/xml", choice.getFirstHeader("Content-Type").getValue());
		// The cookie goes out exactly as the request data holds it, with nothing added.
		assertEquals("s=1", choice.getFirstHeader("Cookie").getValue());
	}
}
