package com.evvivia.dordano.paperboy.search.choice;

import com.evvivia.dordano.paperboy.util.NetUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.net.URI;

/**
 * Contains all the necessary data for sending a search choose request.
 */
public class ChoiceRequestData {
    private String loginCookie;
    private String uuid;
    private String imageId;

    /**
     * Creates a new ChoiceRequestData object with the specified arguments.
     */
    public ChoiceRequestData(String loginCookie, String uuid, String imageId) {
        this.loginCookie = loginCookie;
        this.uuid = uuid;
        this.imageId = imageId;
    }

    /**
     * Returns the full URI of the server.
     *
     * @return A paperboy server URI.
     */
    public URI getRequestPath(){
        // Built as QUERY_SERVER_URL/CHOOSE_QUERY_PATH/<uuid>.xml. For example, uuid "ab12" ends
        // the path in "/ab12.xml". The uuid is inserted as given.
        return NetUtils.createUri(PaperboyApplication.QUERY_SERVER_URL + "/" + PaperboyApplication.CHOOSE_QUERY_PATH + "/" +
                uuid + ".xml");
    }

    /**
     * Returns the session cookie, used for authentication.
     *
     * @return Cookie string
     */
    public String getLoginCookie(){
        return loginCookie;
    }

    public String getImageId() {
        return imageId;
    }
}
