package com.jaldeza.web.preview.session;

import com.jaldeza.web.preview.model.PreviewSession;

import java.util.Optional;

/**
 * Finds the preview session of the request the current thread serves.
 */
public interface RequestThreadSessionHandler {

    Optional<PreviewSession> getCurrentSession();
}
