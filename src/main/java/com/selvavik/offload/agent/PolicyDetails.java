package com.selvavik.offload.agent;

import java.util.ArrayList;

/**
 * Plain holder for the ANDSF server's URL, user name, password, authentication method and tags.
 * The authMethod and tags fields can be set but have no getters here.
 */
public class PolicyDetails {

	private String serverUrl,username,password,authMethod;
	private ArrayList<String> tags;
	
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}
}
