package com.jaldeza.web.preview.session;

/**
 * Base of the session managers.
 */
public abstract class CommonSessionManagerImpl implements CommonSessionManager {
}
