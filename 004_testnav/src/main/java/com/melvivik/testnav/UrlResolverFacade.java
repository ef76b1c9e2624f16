package com.melvivik.testnav;

import java.net.URL;

/*
 * Facade for url resolving
 */
public final class UrlResolverFacade {
	/**
	 * One resolver instance is shared by all callers of this facade.
	 */
	private static final UrlResolver resolver = new UrlResolverImpl();

	/**
	 * Resolve the given URL using the shared resolver
	 * 
	 * @param url
	 * @return the resolved URL
	 */
	public static String resolveUrl(URL url) {
		String redirectedUrl = resolver.resolve(url);
		return redirectedUrl;
	}
}
