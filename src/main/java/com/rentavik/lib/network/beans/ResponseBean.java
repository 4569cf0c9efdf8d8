/*
 * Holds one ad server answer and is built with chained setters that each return this, as in new
 * ResponseBean().setData(data). Fields are boxed where the server may leave them out, so getters
 * such as getIsInterstitial or getShowCloseAfter return null for a missing value. format is a
 * plain int, so it defaults to 0. isInterstitial exists both on the bean and on its data; the two
 * are set separately and nothing here keeps them in step.
 */
package com.rentavik.lib.network.beans;

/**
 * The ad server's answer for one ad: its interstitial flag and the creative's data.
 */
public class ResponseBean {

	/**
	 * The creative: a script or url (script ad) or a video url with its tracking urls (video ad),
	 * with its click and click-tracking urls.
	 */
	public static class ResponseData {
		private Integer isInterstitial;
		private String url;
		private String script;
		private String dataToPost;
		/**
		 * 0 unless set, which matches no listed CreativeDataType code.
		 */
		private int format;
		private Integer interstitialShowTime;
		private String videoUrl;
		private Integer showCloseAfter;
		/**
		 * The varargs setters store the array as given: setMiddleUrls(a, b) yields a two-element
		 * array, setMiddleUrls() an empty one, and setMiddleUrls((String[]) null) stores null. The
		 * getters return that same array.
		 */
		private String[] middleUrls;
		private String[] endUrls;
		private String clickUrl;
		private String clickTrackingUrl;

		/** 1 marks an interstitial. */
		public Integer getIsInterstitial() {
			return isInterstitial;
		}

		/**
		 * Each setter returns this so calls chain, as in new
		 * ResponseData().setVideoUrl(u).setEndUrls(e).
		 */
		public ResponseData setIsInterstitial(final Integer isInterstitial) {
			this.isInterstitial = isInterstitial;
			return this;
		}

		/** The page a script ad loads (its data to post is then posted to it), or null. */
		public String getUrl() {
			return url;
		}

		public ResponseData setUrl(final String url) {
			this.url = url;
			return this;
		}

		public String getScript() {
			return script;
		}

		public ResponseData setScript(final String script) {
			this.script = script;
			return this;
		}

		/** The "key=value&..." data posted to the url, or null. */
		public String getDataToPost() {
			return dataToPost;
		}

		public ResponseData setDataToPost(final String dataToPost) {
			this.dataToPost = dataToPost;
			return this;
		}

		/** The code of a CreativeDataType. */
		public int getFormat() {
			return format;
		}

		public ResponseData setFormat(final int format) {
			this.format = format;
			return this;
		}

		/** Seconds an interstitial stays up. */
		public Integer getInterstitialShowTime() {
			return interstitialShowTime;
		}

		public ResponseData setInterstitialShowTime(final Integer interstitialShowTime) {
			this.interstitialShowTime = interstitialShowTime;
			return this;
		}

		public String getVideoUrl() {
			return videoUrl;
		}

		public ResponseData setVideoUrl(final String videoUrl) {
			this.videoUrl = videoUrl;
			return this;
		}

		/** Milliseconds before a video's skip button shows. */
		public Integer getShowCloseAfter() {
			return showCloseAfter;
		}

		/**
		 * Takes an Integer, so an int argument such as 2000 is boxed, and passing null clears the
		 * value.
		 */
		public ResponseData setShowCloseAfter(final Integer showCloseAfter) {
			this.showCloseAfter = showCloseAfter;
			return this;
		}

		/** Urls requested when a video reaches its middle. */
		public String[] getMiddleUrls() {
			return middleUrls;
		}

		public ResponseData setMiddleUrls(final String... middleUrls) {
			this.middleUrls = middleUrls;
			return this;
		}

		/** Urls requested when a video plays to its end. */
		public String[] getEndUrls() {
			return endUrls;
		}

		public ResponseData setEndUrls(final String... endUrls) {
			this.endUrls = endUrls;
			return this;
		}

		/** The page opened after a click. */
		public String getClickUrl() {
			return clickUrl;
		}

		public ResponseData setClickUrl(final String clickUrl) {
			this.clickUrl = clickUrl;
			return this;
		}

		/** Requested when a click is tracked. */
		public String getClickTrackingUrl() {
			return clickTrackingUrl;
		}

		public ResponseData setClickTrackingUrl(final String clickTrackingUrl) {
			this.clickTrackingUrl = clickTrackingUrl;
			return this;
		}
	}

	private Integer isInterstitial;
	private ResponseData data;

	/** 1 marks an interstitial. */
	public Integer getIsInterstitial() {
		return isInterstitial;
	}

	public ResponseBean setIsInterstitial(final Integer isInterstitial) {
		this.isInterstitial = isInterstitial;
		return this;
	}

	public ResponseData getData() {
		return data;
	}

	/**
	 * processParams copies getData() into the adaptor's responseData once, so a later setData
	 * leaves that field pointing at the old data.
	 */
	public ResponseBean setData(final ResponseData data) {
		this.data = data;
		return this;
	}
}
