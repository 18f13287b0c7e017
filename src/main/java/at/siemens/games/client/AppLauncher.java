/*
 * Entry point that a host calls with itself and an argument string to start an app.
 */
package at.siemens.games.client;

public interface AppLauncher {
	public void init(AppHost host, String arguments);
}
