package com.lanvebex.enoauth.nav.utils;

/******************************************************************************************************************** 
 * 
 * The ENOAuthNavExceptions contains the Exception classes for the ENOAuthNav API
 * 
 * ******************************************************************************************************************
 */

//Exception handling
public class ENOAuthNavExceptions {

	//Parsing exception during the input processing
	public static class InvalidInputException extends Exception {

		/**
		 * All five classes extend Exception, so callers must catch or declare them. Each keeps
		 * serialVersionUID 1L, and changing it stops earlier serialized instances from
		 * deserializing.
		 */
		private static final long serialVersionUID = 1L;

		public InvalidInputException(String errorMessage) {
			super(errorMessage);
		}

		/**
		 * The cause is wrapped, so the message becomes the cause's toString(), or null when the
		 * cause is null.
		 */
		public InvalidInputException(Exception e) {
			super(e);
		}
	}

	//Exception during the authentication
	public static class AuthenticationException extends Exception {

		private static final long serialVersionUID = 1L;

		public AuthenticationException(String errorMessage) {
			super(errorMessage);
		}
	}

	//Exception during the treatment of the request
	public static class ServerException extends Exception {

		private static final long serialVersionUID = 1L;

		public ServerException(String errorMessage) {
			super(errorMessage);
		}

	}

	//Generic exception
	public static class GenericException extends Exception {

		private static final long serialVersionUID = 1L;

		public GenericException(String errorMessage) {
			super(errorMessage);
		}

	}

	//Exception during the build of the output
	public static class BuildResponseException extends Exception {

		private static final long serialVersionUID = 1L;

		public BuildResponseException(String errorMessage) {
			super(errorMessage);
		}
	}


}
