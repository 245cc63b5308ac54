package com.jaldeza.web.preview.util;

import com.jaldeza.web.preview.model.PreviewSession;
import com.jaldeza.web.preview.session.RequestThreadSessionHandler;
import com.tridion.ambientdata.web.WebContext;

import java.net.URI;
import java.util.Optional;

/**
 * Finds the preview session in the ambient data claim store of the current request.
 */
public class AdfRequestThreadSessionHandler implements RequestThreadSessionHandler {

    /**
     * The claim that holds the request's preview session.
     */
    public static final URI PREVIEW_SESSION_CLAIM = URI.create("taf:claim:contentdelivery:preview:session");

    @Override
    public Optional<PreviewSession> getCurrentSession() {
        return Optional.ofNullable(WebContext.getCurrentClaimStore())
                .map(claimStore -> claimStore.get(PREVIEW_SESSION_CLAIM, PreviewSession.class));
    }
}
