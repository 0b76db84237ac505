/*
 * Public-field holder for a response code, status text and user.
 */
package com.baidu.location.service;

public class LoginResult {
	public int code;
	public String status;
	public User results;
	public class User {
		public String userid;
		public String username;
	}
}
