/*
 * Declares what an SRF store holder offers: permission checks and name resolution tied to a
 * top-level test session and a Cryptor context, a URI cache lookup, and a primary and cached
 * SrfStore.
 */
package com.melvivik.testnav;

/*
 * Control access to individual resources with SRFStore
 */
public interface SrfStoreHolder {
	public boolean checkPermission(String tag, String cms, String topLevelTestSessionId, Cryptor accessContext) throws ErrorCodeException;

	public boolean isCached(String uri);

	public String resolveName(String documentUri, String topLevelTestSessionId, Cryptor accessContext) throws ErrorCodeException;

	public SrfStore getStore();

	public void setStore(SrfStore store);

	public SrfStore getCachedStore();

	public void setCachedStore(SrfStore cachedStore);
}
