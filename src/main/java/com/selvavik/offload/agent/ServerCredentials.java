package com.selvavik.offload.agent;

import java.util.ArrayList;

/**
 * Plain holder for a policy's title, description, URI, URL and tags. The url and tags fields can
 * be set but have no getters here.
 */
public class ServerCredentials {

	private String title,description,uri,url;
	private ArrayList<String> tags;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}
}
