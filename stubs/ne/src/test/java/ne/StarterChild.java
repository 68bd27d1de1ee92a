package ne;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import se.elnolia.security.starter.Starter;

/**
 * Runs the Starter as its command line does, in a JVM of its own whose class path is the signed launcher.jar;
 * a line on standard input then closes the demo application's window as its user would.
 */
public class StarterChild
{
	public static void main(String[] args) throws Exception
	{
		Starter.main(args);
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		for (final Frame f : Frame.getFrames()) {
			if (f.getTitle().startsWith("Demo application")) {
				EventQueue.invokeAndWait(new Runnable() {
					public void run()
					{
						f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
					}
				});
			}
		}
	}
}
