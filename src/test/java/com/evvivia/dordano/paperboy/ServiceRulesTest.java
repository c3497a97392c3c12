package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.evvivia.dordano.paperboy.account.AccountResponseHandler;
import com.evvivia.dordano.paperboy.account.AccountSettings;
import com.evvivia.dordano.paperboy.account.put.AccountPutRequestBuilder;
import com.evvivia.dordano.paperboy.account.put.AccountPutRequestData;
import com.evvivia.dordano.paperboy.search.SearchResponseHandler;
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
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import servicestub.ServiceStub;

/** The rules the service jobs rest on: replies the handlers refuse, the login cookie, the XML sent. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	private static HttpResponse reply(int status, String location) throws Exception {
		HttpResponse response = new BasicHttpResponse(org.apache.http.HttpVersion.HTTP_1_1, status, "");
		response.setEntity(new StringEntity("<reply/>"));
		if (location != null) {
			response.addHeader("Location", location);
		}
		return response;
	}

	/** Asserts that the handler refuses the reply with an IOException, or the given HTTP status. */
	private static void refuses(ResponseHandler<String> handler, HttpResponse reply, int status) throws Exception {
		try {
			handler.handleResponse(reply);
			fail("accepted " + reply.getStatusLine());
		} catch (HttpResponseException e) {
			assertEquals(status, e.getStatusCode());
		} catch (IOException e) {
			assertEquals(0, status);
		}
	}

	@Test
	public void handlersRefuseErrorRepliesEachInItsWay() throws Exception {
		refuses(new SearchResponseHandler(), reply(500, null), 500);
		refuses(new AccountResponseHandler(), reply(201, null), 0); // only 200 holds the settings
		refuses(new ChoiceResponseHandler(), reply(204, null), 0);
		refuses(new AuthenticationResponseHandler(), reply(422, "/account"), 422);
		refuses(new AuthenticationResponseHandler(), reply(201, null), 0); // no Location
		assertEquals("/account", new AuthenticationResponseHandler().handleResponse(reply(201, "/account")));
	}

	@Test
	public void authenticatorKeepsTheSessionCookieAmongOthersAndThrowsOnServiceErrors() throws Exception {
		ServiceStub service = new ServiceStub(0, "session"); // named after the device-id cookie it also sets
		service.pointAppAtMe();
		try {
			assertEquals("session", new Authenticator().query(ServiceStub.USER, ServiceStub.PASSWORD)
					.getCookie().getName());
			PaperboyApplication.SESSION_SERVER_URL = service.baseUrl() + "/sessions";
			try {
				new Authenticator().query(ServiceStub.USER, ServiceStub.PASSWORD);
				fail();
			} catch (HttpResponseException e) {
				assertEquals(404, e.getStatusCode()); // only 422, a refused login, gives no session silently
			}
		} finally {
			service.stop();
		}
	}

	@Test
	public void requestsCarryTheXmlTheServiceReads() throws Exception {
		assertEquals("<?xml version='1.0' encoding='UTF-8' ?><account><store-to-library type=\"boolean\">true"
				+ "</store-to-library></account>", body(new AccountPutRequestBuilder(
						new AccountPutRequestData("s=1", new AccountSettings(true))).build()));
		HttpEntityEnclosingRequestBase choice = new ChoiceRequestBuilder(new ChoiceRequestData("s=1", "u-1", "img-2"))
				.build();
		assertEquals(PaperboyApplication.QUERY_SERVER_URL + "/" + PaperboyApplication.CHOOSE_QUERY_PATH + "/u-1.xml",
				choice.getURI().toString());
		assertEquals("s=1", choice.getFirstHeader("Cookie").getValue());
		assertEquals("<?xml version='1.0' encoding='UTF-8' ?><query><image-id>img-2</image-id></query>", body(choice));
	}

	private static String body(HttpEntityEnclosingRequestBase request) throws IOException {
		assertEquals("application/xml", request.getFirstHeader("Content-Type").getValue());
		return EntityUtils.toString(request.getEntity());
	}
}
