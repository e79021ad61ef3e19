/*
 * Holds a user's login, password and session flag as plain properties, with no persistence
 * annotations and no logic.
 */
package com.sylerio.plaguemanagement.model.entities;

/**
 * The signed-in user: credentials and whether the session is open.
 */
public class User {

	private String login;

	private String password;

	/**
	 * False until setLogged(true) is called.
	 */
	private boolean logged;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}
}
