package se.elnolia.security.login;

/**
 * Stand-in for the login context of the sign-in service (single logon, SSU), which is not part of this
 * repository. A secured network element serves it in a signed jar of product number CXC1721554; the
 * launcher loads it by name through its security class loader and calls only these members. It keeps
 * whether someone is logged in and prints each call; it asks for no credentials and talks to no SLS.
 */
public class LoginContext
{
	private static LoginContext instance;

	private boolean loggedIn = false;

	public static synchronized LoginContext getInstance()
	{
		if (instance == null) {
			instance = new LoginContext();
		}
		return instance;
	}

	/**
	 * Logs in to the SLSs that the launcher names in the system property se.elnolia.security.ssu.slsurls.
	 *
	 * @throws Exception "Already logged in" when credentials exist, which the launcher then reuses
	 */
	public synchronized void login() throws Exception
	{
		if (loggedIn) {
			throw new Exception("Already logged in");
		}
		if (!Boolean.getBoolean("se.elnolia.security.ssu.enabled")) {
			throw new IllegalStateException("SSU is not enabled");
		}
		loggedIn = true;
		System.out.println("LoginContext stand-in: login() to SLS " + System.getProperty("se.elnolia.security.ssu.slsurls")
				+ ", loaded by " + getClass().getClassLoader().getClass().getName());
	}

	/**
	 * Releases the credentials of an application instance.
	 */
	public synchronized void releaseCredentials(String name)
	{
		loggedIn = false;
		System.out.println("LoginContext stand-in: releaseCredentials(" + name + ")");
	}
}
