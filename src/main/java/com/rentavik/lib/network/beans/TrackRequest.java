/*
 * Builds a tracking request bean whose Request part carries the tracking fields and the currently
 * valid cookies; the outer TrackRequest owns one Request, created in its constructor, and
 * refreshes its cookies through the ICookieRequest callback. Request equality and hashing cover
 * every field, including the owning TrackRequest.
 */
package com.rentavik.lib.network.beans;

import com.rentavik.lib.network.beans.cookie.CookieHolder;
import com.rentavik.lib.network.beans.cookie.CookieManager;
import com.rentavik.lib.network.beans.cookie.ICookieRequest;

import java.util.Arrays;

public class TrackRequest implements ICookieRequest {

	private Request request;

	public TrackRequest() {
		// Request keeps a back-reference to this owner, which its equals and hashCode include.
		this.request = new Request(this);
	}
	
	@Override
	public final void updateCookies() {
		// Replaces the request's cookie array with whatever CookieManager reports as valid at call
		// time; earlier cookies are not merged.
		request.setCookies(CookieManager.getValidCookies());
	}

	public final Request getRequest() {
		return request;
	}

	public static class Request {

		private TrackRequest owner;
		private String trackingId;
		private CookieHolder[] cookies;
		private String referrer;
		private String sourceTag;
		private String campaign;
		private String requestType;
		private UserAgentInfo userAgentInfo;
		private String appKey;
	
		public Request(TrackRequest owner) {
			this.owner = owner;
			// Referrer and source tag start empty rather than null and the request type defaults
			// to "tq"; tracking id, campaign, cookies, user agent and app key stay null until set.
			this.referrer = "";
			this.sourceTag = "";
			this.requestType = "tq";
		}

		private TrackRequest getOwner() {
			return owner;
		}
		private void setTrackingId(String trackingId) {
			this.trackingId = trackingId;
		}
		public final void setUserAgentInfo(UserAgentInfo userAgentInfo) {
			this.userAgentInfo = userAgentInfo;
		}
		public final void setAppKey(String key) {
			appKey = key;
		}
		public final void setCookies(CookieHolder[] cookies) {
			this.cookies = cookies;
		}
		public final void setReferrer(String referrer) {
			this.referrer = referrer;
		}
		private void setSourceTag(String sourceTag) {
			this.sourceTag = sourceTag;
		}
		public final void setCampaign(String campaign) {
			this.campaign = campaign;
		}
		private void setRequestType(String requestType) {
			this.requestType = requestType;
		}
	
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
		
			Request other = (Request) obj;
			// Owner is compared with TrackRequest.equals, which TrackRequest does not override, so
			// two requests match only when they share the same owner instance; a null owner makes
			// this line throw.
			if (!owner.equals(other.owner))
				return false;
		
			if (trackingId == null) {
				if (other.trackingId != null)
					return false;
			} else if (!trackingId.equals(other.trackingId)) // equals() nullSafe
				return false;
			// Arrays.equals compares cookies element by element and treats two null arrays as
			// equal.
			if (!Arrays.equals(cookies, other.cookies)) // nullSafe
				return false;
			if (referrer == null) {
				if (other.referrer != null)
					return false;
			} else if (!referrer.equals(other.referrer))
				return false;
			if (sourceTag == null) {
				if (other.sourceTag != null)
					return false;
			} else if (!sourceTag.equals(other.sourceTag))
				return false;
			if (campaign == null) {
				if (other.campaign != null)
					return false;
			} else if (!campaign.equals(other.campaign))
				return false;
			if (requestType == null) {
				if (other.requestType != null)
					return false;
			} else if (!requestType.equals(other.requestType))
				return false;
			if (userAgentInfo == null) {
				if (other.userAgentInfo != null)
					return false;
			} else if (!userAgentInfo.equals(other.userAgentInfo))
				return false;
			if (appKey == null) {
				if (other.appKey != null) {
					return false;
				}
			} else if (!appKey.equals(other.appKey)) {
				return false;
			}
			return true;
		}
	
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash combines the same fields as equals in the same order, each null field
			// adding 0, so equal requests hash alike.
			result = prime * result + owner.hashCode();
			result = prime * result + ((trackingId == null) ? 0 : trackingId.hashCode());
			result = prime * result + Arrays.hashCode(cookies);
			result = prime * result + ((referrer == null) ? 0 : referrer.hashCode());
			result = prime * result + ((sourceTag == null) ? 0 : sourceTag.hashCode());
			result = prime * result + ((campaign == null) ? 0 : campaign.hashCode());
			result = prime * result + ((requestType == null) ? 0 : requestType.hashCode());
			result = prime * result	+ ((userAgentInfo == null) ? 0 : userAgentInfo.hashCode());
			return prime * result + ((appKey == null) ? 0 : appKey.hashCode());
		}
	}
}
