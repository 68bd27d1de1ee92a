package se.elnolia.security.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.download.DownloadException;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * The SecurityState of an NE is {@link #isSecurityEnabled enabled or not},
 * and specifies which SLSs to contact for SSU purposes.
 */
class SecurityState
{

	private static final Logger logger = Log.getLogger(SecurityState.class.getName());

	private boolean state = false;

	private String slsUrls = "";

	/**
	 * This is the default security state, activating or deactivating security
	 * for the local logical file system.
	 */
	public SecurityState()
	{
		logger.fine("Creating default securityState with security=OFF");
		state = false;
	}

	/**
	 * The security state for an existing NE.
	 * 
	 * @param url The NE reference.
	 * @throws SecurityException if the SLS urls cannot be obtained from a secure NE.
	 */
	public SecurityState(URL url) throws SecurityException
	{
		DownloadManager downloader = new DownloadManager();
		try
		{
			PropertyManager properties = PropertyManager.getInstance(this.getClass().getClassLoader());
			String securityStatefile = properties.getString("se.elnolia.security.securitystatefile", true);
			URL securityStateURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), securityStatefile);
			InputStream is = downloader.downloadToInputStream(securityStateURL);
			Properties propertystatus = new Properties();
			try
			{
				propertystatus.load(is);
			}
			finally
			{
				is.close();
			}
			String securityState = propertystatus.getProperty("CorbaSecurity");
			if (securityState == null || securityState.length() == 0)
			{
				logger.warning("Assuming that CorbaSecurity=OFF");
			}
			else
			{
				logger.fine("CorbaSecurity=" + securityState);
			}
			propertystatus.clear();
			propertystatus = null;
			state = "ON".equalsIgnoreCase(securityState);

			if (state)
			{
				try
				{
					String slsUrlFilePath = properties.getString("se.elnolia.security.launcher.sls_address_url", true);
					URL slsUrlSet = new URL(url.getProtocol(), url.getHost(), url.getPort(), slsUrlFilePath);
					is = downloader.downloadToInputStream(slsUrlSet);
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					try
					{
						slsUrls = reader.readLine();
					}
					finally
					{
						reader.close();
					}
					if (slsUrls == null || slsUrls.length() == 0)
					{
						slsUrls = "";
						logger.warning("SLS is not configured.");
					}
				}
				catch (MalformedURLException e)
				{
					logger.warning("Cannot get SLS url since URL is malformed: " + e.getMessage());
					throw new SecurityException("Cannot get SLS urls from secure NE", e);
				}
				catch (IOException e)
				{
					logger.warning("SLS urls, IOException: " + e.getMessage());
					throw new SecurityException("Cannot get SLS urls from secure NE", e);
				}
				catch (DownloadException e)
				{
					logger.warning("Download exception: " + e.getMessage());
					throw new SecurityException("Cannot get SLS urls from secure NE", e);
				}
			}
		}
		catch (MalformedURLException e)
		{
			logger.warning("Cannot get securitystate since URL is malformed: " + e.getMessage());
			state = false;
		}
		catch (IOException e)
		{
			logger.warning("IOException: " + e.getMessage());
			state = false;
		}
		catch (DownloadException e)
		{
			logger.warning("Download exception: " + e.getMessage());
			state = false;
		}
	}

	/**
	 * Obtain the security state, enabled or not.
	 * 
	 * @return <code>true</code> if security should be enabled.
	 */
	public boolean isSecurityEnabled()
	{
		return state;
	}

	/**
	 * Obtain the SLSs for this NE.
	 * 
	 * @return The SLS urls, possibly comma separated.
	 */
	public String getSLSUrls()
	{
		return slsUrls;
	}

	/**
	 * Compares the security states; differing SLS urls are only logged.
	 * 
	 * @param obj The object to compare with.
	 * @return <code>true</code> if the security states match.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SecurityState))
		{
			return false;
		}
		SecurityState state2 = (SecurityState)obj;
		if (state2.isSecurityEnabled() != isSecurityEnabled())
		{
			logger.fine("state does not match");
			return false;
		}
		// On the same NE, the SLS must be the same.
		if (!state2.getSLSUrls().equals(getSLSUrls()))
		{
			logger.warning("SLS urls do not match");
		}
		return true;
	}

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

 }
