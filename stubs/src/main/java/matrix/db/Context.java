/* Stand-in for the PLM platform: the database context of a signed-in user, over the in-memory store. */
package matrix.db;

import java.util.Locale;

import standin.Store;

public class Context {

	/** The web session the context was opened in; its host is this machine's server. */
	public interface Session {
		String getCookieString();

		String getHost();
	}

	public static final String HOST_PROPERTY = "standin.host";

	private final String mUser;
	private boolean mClosed;

	public Context(String user) {
		mUser = user;
	}

	public String getUser() {
		return mUser;
	}

	public boolean isClosed() {
		return mClosed;
	}

	/** A new context of the same user, which its caller shuts down. */
	public Context getFrameContext() {
		return new Context(mUser);
	}

	public void shutdown() {
		mClosed = true;
	}

	public void close() {
		mClosed = true;
	}

	public Locale getLocale() {
		return Locale.forLanguageTag(Store.get().locale);
	}

	public Session getSession() {
		return new Session() {
			@Override
			public String getCookieString() {
				return "user=" + mUser;
			}

			@Override
			public String getHost() {
				return System.getProperty(HOST_PROPERTY, "http://localhost:8080");
			}
		};
	}
}
